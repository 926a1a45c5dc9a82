package zhan.rippleview;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int duration = 2130772347;
        public static final int max_more_radius_times = 2130772351;
        public static final int radius = 2130772345;
        public static final int repeat_count = 2130772348;
        public static final int stroke_width = 2130772346;
        public static final int three_ripple_times = 2130772350;
        public static final int two_ripple_times = 2130772349;
    }

    public static final class color {
        private color() {
        }

        public static final int white10 = 2131492999;
        public static final int white50 = 2131493000;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131165255;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] RippleView = {2130772345, 2130772346, 2130772347, 2130772348, 2130772349, 2130772350
                , 2130772351};
        public static final int RippleView_duration = 2;
        public static final int RippleView_max_more_radius_times = 6;
        public static final int RippleView_radius = 0;
        public static final int RippleView_repeat_count = 3;
        public static final int RippleView_stroke_width = 1;
        public static final int RippleView_three_ripple_times = 5;
        public static final int RippleView_two_ripple_times = 4;
    }
}
