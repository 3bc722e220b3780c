package net.sybetec.piecontrols;

/**
 * Resource helper class that provides access to the resource identifiers
 * defined under res/.
 */
public final class R {

    private R() { /* utility class */ }

    /** Color resources. */
    public static final class color {
        private color() {}

        public static int primary         = 0x7f020009;
        public static int primary_dark    = 0x7f02000a;
        public static int accent          = 0x7f020000;
        public static int background      = 0x7f020003;
        public static int surface         = 0x7f02000b;
        public static int surface_variant = 0x7f02000c;
        public static int on_surface      = 0x7f020008;
    }

    /** Drawable resources. */
    public static final class drawable {
        private drawable() {}

        public static int ic_quickdraw         = 0x7f03000d;
        public static int ic_lock              = 0x7f030009;
        public static int ic_flashlight        = 0x7f030007;
        public static int ic_screenshot        = 0x7f03000f;
        public static int ic_notifications     = 0x7f03000a;
        public static int ic_quick_settings    = 0x7f03000c;
        public static int ic_pie_logo          = 0x7f03000b;
        public static int ic_back              = 0x7f030000;
        public static int ic_home              = 0x7f030008;
        public static int ic_recents           = 0x7f03000e;
    }

    /** Launcher icon resources. */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    /** String resources. */
    public static final class string {
        private string() {}

        public static int app_name                    = 0x7f09000e;
        public static int accessibility_service_label = 0x7f090001;
        public static int accessibility_service_description = 0x7f090000;
        public static int action_back                 = 0x7f090002;
        public static int action_home                 = 0x7f090004;
        public static int action_recents              = 0x7f090009;
        public static int action_lock_screen          = 0x7f090005;
        public static int action_flashlight           = 0x7f090003;
        public static int action_screenshot           = 0x7f09000a;
        public static int action_notifications        = 0x7f090006;
        public static int action_quick_settings       = 0x7f090007;
        public static int action_quickdraw            = 0x7f090008;
        public static int overlay_service_title       = 0x7f090062;
        public static int overlay_service_desc        = 0x7f090061;
    }

    /** Style resources. */
    public static final class style {
        private style() {}

        public static int Theme_PieControls = 0x7f0a0009;
    }

    /** XML resources. */
    public static final class xml {
        private xml() {}

        public static int accessibility_service_config = 0x7f0c0000;
    }
}
