/*
 * Shared string keys for intent extras and a broadcast action, plus an enum that maps tutorial
 * variants to fixed integer codes.
 */
package com.peldetia.android.cafe.sampleMenu;

public class ConstantSampleMenu {
    public static final String RECEIVER_ROLE_CHOOSER_ACTION = "com.peldetia.android.TUTORIAL_CAFE_ROLE_CHOOSER_ACTION";
    public static final String VIEW_ID_KEY = "view_id_key";
    public static final String ARROW_RES_ID_KEY = "arrow_res_id_key";
    public static final String RECT_OBJECT_KEY = "rect_object_key";
    public static final String TEXT_RES_ID_KEY = "text_res_id_key";
    public static final String RESULT_CODE_KEY = "result_code_key";
    public static final String STEP_KEY = "step_key";

    /**
     * Each constant carries an explicit int code read back through getValue, so reordering the
     * constants does not change the codes.
     */
    public enum TutorialId {
        DEFAULT(0),
        CAFE_1(1),
        BAR(2),
        FAST_FOOD(3);
        private int value;
        private TutorialId(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }
}
