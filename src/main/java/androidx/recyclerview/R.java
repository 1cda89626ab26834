package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled = 2130903517;
        public static int fastScrollHorizontalThumbDrawable = 2130903518;
        public static int fastScrollHorizontalTrackDrawable = 2130903519;
        public static int fastScrollVerticalThumbDrawable = 2130903520;
        public static int fastScrollVerticalTrackDrawable = 2130903521;
        public static int layoutManager = 2130903675;
        public static int recyclerViewStyle = 2130903982;
        public static int reverseLayout = 2130903989;
        public static int spanCount = 2130904052;
        public static int stackFromEnd = 2130904067;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131100460;
        public static int fastscroll_margin = 2131100461;
        public static int fastscroll_minimum_range = 2131100462;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131100474;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131100475;
        public static int item_touch_helper_swipe_escape_velocity = 2131100476;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131296577;

        private id() {
        }
    }

    public static final class styleable {
        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130903517, 2130903518, 2130903519, 2130903520, 2130903521, 2130903675, 2130903989, 2130904052, 2130904067};
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;

        private styleable() {
        }
    }
}
