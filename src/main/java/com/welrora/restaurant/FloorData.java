package com.welrora.restaurant;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shared palette of table shapes offered by the floor editor, and the image registered for each
 * table id. Images are kept as positions in the floor_view_table_image array, so a saved table
 * keeps its picture across builds (FloorTableImageHelper resolves them).
 */
public class FloorData {
    /**
     * Position of floor_round_single_top, the image used for an unknown table id.
     */
    static final int DEFAULT_IMAGE = 6;

    private static FloorData instance = null;

    private final HashMap<String, Integer> tableMap = new HashMap<String, Integer>();
    private final ArrayList<Table> tableArrayList = new ArrayList<Table>();

    private FloorData() {
    }

    /**
     * The instance is stored before the palette is built, because every new Table registers its
     * image here through getInstance().
     */
    public static synchronized FloorData getInstance() {
        if (instance == null) {
            instance = new FloorData();
            instance.loadTables();
        }
        return instance;
    }

    /**
     * Sizes are in half dp, as FloorView halves them; the text is the number of seats.
     */
    private void loadTables() {
        // image position, seats, id, height, width
        add(4, "1", "round_single_left", 100, 100);
        add(9, "1", "round_single_right", 100, 100);
        add(6, "1", "round_single_top", 100, 100);
        add(5, "1", "round_single_bottom", 100, 100);
        add(7, "2", "round_two_horizontal", 100, 160);
        add(24, "4", "round_four", 160, 160);
        add(18, "8", "round_eight", 200, 200);
        add(22, "10", "round_ten", 220, 220);
        add(19, "12", "round_twelve", 240, 240);
        add(15, "16", "round_sixteen", 280, 280);
        add(25, "20", "round_twenty", 320, 320);
        add(21, "2", "rectangle_two_horizontal", 120, 160);
        add(17, "2", "rectangle_two_vertical", 160, 120);
        add(20, "4", "rectangle_four", 160, 160);
        add(14, "6", "rectangle_six_horizontal", 160, 240);
        add(8, "6", "rectangle_six_vertical", 240, 160);
        add(26, "8", "rectangle_eight", 160, 320);
        add(1, "10", "rectangle_ten", 160, 400);
        add(0, "12", "rectangle_twelve", 160, 480);
        add(2, "16", "rectangle_sixteen", 200, 560);
        add(3, "20", "rectangle_twenty", 200, 640);
    }

    private void add(int img, String text, String id, int h, int w) {
        tableArrayList.add(new Table(img, text, id, h, w));
    }

    /**
     * A later registration under the same id replaces the earlier image.
     */
    public void addTableMap(String id, int img) {
        tableMap.put(id, img);
    }

    public ArrayList<Table> getTableArrayList() {
        return tableArrayList;
    }

    public int getTableImage(String id) {
        Integer img = tableMap.get(id);
        return img != null ? img : DEFAULT_IMAGE;
    }
}
