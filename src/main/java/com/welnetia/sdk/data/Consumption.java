/*
 * Totals how much of each inventory item a group of ordered dishes used, broken down by dish.
 * generate walks every order detail of the group, takes its inventory usages and adds usage per
 * unit times ordered quantity into a StockConsumption per inventory id, which in turn keeps a
 * SalesConsumption per dish id. list returns the stock totals sorted by inventory name and caches
 * that list until the next generate; generate must run first, since list on a fresh object returns
 * an empty list.
 */
package com.welnetia.sdk.data;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.storage.source.InventoryDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Consumption {

    DishManager manager;
    OrderDishes.GroupOrderDishes groupOrderDishes;
    /**
     * Keyed by the inventory id taken from each usage; rebuilt by each generate.
     */
    HashMap<Long, StockConsumption> stock;
    /**
     * Sorted cache built lazily by list; generate resets it to null so the next list call sorts
     * the new data.
     */
    List<StockConsumption> lStockConsumption=null;

    /**
     * unit sums the per-dish usage values, qty sums ordered quantities and total sums usage times
     * quantity.
     */
    public class ConsumptionMeasurement{
        double unit = 0;
        int qty = 0;
        double total = 0;

        public ConsumptionMeasurement(){
        }

        public void add(double unit, int qty){
            this.unit += unit;
            this.qty += qty;
            this.total += unit*qty;
        }

        /**
         * The measurements made in generate set only unit and qty and leave total at 0, so total
         * is derived here as unit times qty; for example 0.5 per dish with quantity 3 adds 1.5.
         */
        public void add(ConsumptionMeasurement m){
            this.unit += m.unit;
            this.qty += m.qty;
            this.total += m.unit * m.qty;
        }

        public double getTotal(){
            return total;
        }

        public int getQty(){
            return qty;
        }
    }

    public class SalesConsumption{
        Dish dish;
        ConsumptionMeasurement measurement;

        /**
         * The dish is looked up through the outer manager once, when the first usage for that dish
         * arrives.
         */
        public SalesConsumption(long dish_id){
            dish = manager.getDish(dish_id);
            measurement = new ConsumptionMeasurement();
        }

        public void add(ConsumptionMeasurement a){
            measurement.add(a);
        }

        public Dish getDish(){
            return dish;
        }

        public ConsumptionMeasurement getConsumption(){
            return measurement;
        }
    }

    public class StockConsumption {
        Inventory inv;
        ConsumptionMeasurement totalMeasurement;
        HashMap<Long, SalesConsumption> hSales;

        public StockConsumption(Inventory item){
            inv = item;
            totalMeasurement = new ConsumptionMeasurement();
            hSales = new HashMap<>();
        }

        /**
         * Each call adds to both the overall total and the dish's own total, so the per-dish
         * totals sum to the overall total.
         */
        public void add(Long dish_id, ConsumptionMeasurement measurements){
            totalMeasurement.add(measurements);
            SalesConsumption sc = hSales.get(dish_id);
            if(sc == null){
                sc = new SalesConsumption(dish_id);
                hSales.put(dish_id, sc);
            }
            sc.add(measurements);
        }

        public Inventory getInventory(){
            return inv;
        }

        public ConsumptionMeasurement getConsumption(){
            return totalMeasurement;
        }

        /**
         * Returns null rather than an empty list when no dish has been added; otherwise dishes are
         * ordered by their order value, and a failure while sorting is reported and also gives
         * null.
         */
        public List<SalesConsumption> getSales(){
            try {
                List<SalesConsumption> l = null;
                if (hSales != null && !hSales.isEmpty()) {
                    l = new ArrayList<>(hSales.values());

                    Collections.sort(l, new Comparator<SalesConsumption>() {
                        @Override
                        public int compare(SalesConsumption o1, SalesConsumption o2) {
                            if (o1 != null && o2 != null) {
                                Long order1 = new Long(o1.dish.getOrder());
                                Long order2 = new Long(o2.dish.getOrder());
                                return order1.compareTo(order2);
                            }
                            return 0;
                        }
                    });
                }
                return l;
            }
            catch (Exception ex){
                DishManager.eventError("InventoryManager", "StockConsumption-getSales encountered "+ex.getClass().toString()+":"+ex.getMessage());
                return null;
            }
        }
    }

    public Consumption(DishManager manager, OrderDishes.GroupOrderDishes group){
        groupOrderDishes = group;
        this.manager = manager;
        stock = new HashMap<>();
    }

    /**
     * Clears the earlier result first, so calling it again rebuilds from the group rather than
     * counting twice.
     */
    public void generate(){
        try {
            InventoryDataSource dataSource = manager.getInventoryDataSource();
            lStockConsumption = null;
            stock.clear();
            for (OrderDishCount count : groupOrderDishes.listOrderDishCount()) {
                if(count != null && count.lOrderDetail != null) {
                    for (OrderDetail detail : count.lOrderDetail) {
                        List<Usage> lUsage = detail.getUsages(true);
                        if(lUsage != null) {
                            for (Usage usage : lUsage) {
                                // Only usages of inventory type count toward stock consumption.
                                if (usage.getType() == Usage.TYPE_INVENTORY) {
                                    Long id = usage.getId();
                                    double orderUsage = usage.getValue();
                                    // The same detail quantity multiplies every inventory usage of
                                    // that detail; for example 2 orders of a dish using 0.3 and
                                    // 1.0 of two items add 0.6 and 2.0.
                                    int orderQty = detail.getQuantity();

                                    StockConsumption sc = stock.get(id);
                                    if (sc == null) {
                                        // An id not found in the data source is warned about and
                                        // its usage skipped; as nothing is cached for it, the
                                        // warning repeats for each later usage of the same id.
                                        Inventory inv = dataSource.get(usage.getId());
                                        if (inv != null) {
                                            sc = new StockConsumption(inv);
                                            stock.put(id, sc);
                                        } else {
                                            DishManager.eventWarning("ReportManager", "Missing inventory " + usage.getId() + " for item " + detail.getDishName());
                                        }
                                    }

                                    if (sc != null) {
                                        ConsumptionMeasurement m = new ConsumptionMeasurement();
                                        m.unit = orderUsage;
                                        m.qty = orderQty;
                                        sc.add(detail.getDishId(), m);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception ex){
            // An exception stops the walk partway, leaving whatever was added so far in stock.
            DishManager.eventError("InventoryManager", "Consumption-generate encountered "+ex.getClass().toString()+":"+ex.getMessage());
        }
    }

    public List<StockConsumption> list(){
        try {
            if (lStockConsumption == null) {
                lStockConsumption = new ArrayList<>(stock.values());

                // Entries without inventory compare as equal; names are compared as plain strings,
                // so the order is case-sensitive.
                Collections.sort(lStockConsumption, new Comparator<StockConsumption>() {
                    @Override
                    public int compare(StockConsumption o1, StockConsumption o2) {
                        if(o1 != null && o2 != null && o1.inv != null && o2.inv != null){
                            return o1.inv.getName().compareTo(o2.inv.getName());
                        }
                        return 0;
                    }
                } );
            }

            return lStockConsumption;
        }
        catch(Exception ex){
            DishManager.eventError("InventoryManager", "Consumption-listStock encountered "+ex.getClass().toString()+":"+ex.getMessage());
        }

        return null;
    }
}
