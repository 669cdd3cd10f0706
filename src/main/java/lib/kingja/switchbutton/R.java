package lib.kingja.switchbutton;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int disableColor = 2130969101;
        public static final int selectedColor = 2130969728;
        public static final int selectedTab = 2130969729;
        public static final int strokeRadius = 2130969800;
        public static final int strokeWidth = 2130969801;
        public static final int switchTabs = 2130969824;
        public static final int textSize = 2130969920;
        public static final int typeface = 2130970007;

        private attr() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886251;

        private string() {
        }
    }

    public static final class styleable {
        public static final int[] SwitchMultiButton = new int[]{2130969101, 2130969728, 2130969729, 2130969800, 2130969801, 2130969824, 2130969920, 2130970007};
        public static final int SwitchMultiButton_disableColor = 0;
        public static final int SwitchMultiButton_selectedColor = 1;
        public static final int SwitchMultiButton_selectedTab = 2;
        public static final int SwitchMultiButton_strokeRadius = 3;
        public static final int SwitchMultiButton_strokeWidth = 4;
        public static final int SwitchMultiButton_switchTabs = 5;
        public static final int SwitchMultiButton_textSize = 6;
        public static final int SwitchMultiButton_typeface = 7;

        private styleable() {
        }
    }
}
