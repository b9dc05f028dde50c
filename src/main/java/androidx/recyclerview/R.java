package androidx.recyclerview;

public final class R {

    private R() {
        // Not instantiable.
    }

    public static final class attr {
        private attr() {
            // Not instantiable.
        }

        public static int fastScrollEnabled = 2130903259;
        public static int fastScrollHorizontalThumbDrawable = 2130903260;
        public static int fastScrollHorizontalTrackDrawable = 2130903261;
        public static int fastScrollVerticalThumbDrawable = 2130903262;
        public static int fastScrollVerticalTrackDrawable = 2130903263;
        public static int layoutManager = 2130903344;
        public static int recyclerViewStyle = 2130903526;
        public static int reverseLayout = 2130903531;
        public static int spanCount = 2130903560;
        public static int stackFromEnd = 2130903578;
    }

    public static final class dimen {
        private dimen() {
            // Not instantiable.
        }

        public static int fastscroll_default_thickness = 2131100131;
        public static int fastscroll_margin = 2131100132;
        public static int fastscroll_minimum_range = 2131100133;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131100142;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131100143;
        public static int item_touch_helper_swipe_escape_velocity = 2131100144;
    }

    public static final class id {
        private id() {
            // Not instantiable.
        }

        public static int item_touch_helper_previous_elevation = 2131230940;
    }

    public static final class styleable {
        private styleable() {
            // Not instantiable.
        }

        public static int[] RecyclerView = { 16842948, 16842987, 16842993, 2130903259, 2130903260, 2130903261, 2130903262, 2130903263, 2130903344, 2130903531, 2130903560, 2130903578
        };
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
    }
}
