package com.welnetia.sdk.CRM.Eber;

import java.util.List;

/**
 * Response body of the available-rewards call; the rewards sit in a data object. Field names
 * follow the JSON keys, so values are filled by field-name mapping.
 */
public class AvailableRewardsResponse {
    private Data data = null;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Reward> rewards = null;

        public List<Reward> getRewards() {
            return rewards;
        }
    }
}
