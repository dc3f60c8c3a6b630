package com.bradelin.coldchainracer;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_airport = 2130771968, bg_desert = 2130771969, bg_dubai = 2130771970, bg_night = 2130771971;
        public static int bike_1 = 2130771972, bike_2 = 2130771973, bike_3 = 2130771974, bike_4 = 2130771975;
        public static int bystander1 = 2130771976, bystander2 = 2130771977, bystander3 = 2130771978, bystander4 = 2130771979;
        public static int car_ambulance = 2130771980, car_muscle = 2130771981, car_pickup = 2130771982, car_sedan = 2130771983, car_suv = 2130771984, car_truck = 2130771985, car_van2 = 2130771986;
        public static int checkpoint_gate = 2130771987, dispatch_doc = 2130771988, dispatcher_portrait = 2130771989;
        public static int fx_boost = 2130771990, fx_crash = 2130771991;
        public static int hz_barrier = 2130771992, hz_cones = 2130771993, logo_bradelin_white = 2130771994, mascot_dog = 2130771995;
        public static int pickup_thermal = 2130771996, police_bike1 = 2130771997, police_bike2 = 2130771998, police_sedan = 2130771999, police_suv = 2130772000;
        public static int sign_arrow = 2130772001, van_player = 2130772002, van_wreck = 2130772003;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504, ic_launcher_round = 2130837505;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2130903040;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2130968576;

        private style() {}
    }
}
