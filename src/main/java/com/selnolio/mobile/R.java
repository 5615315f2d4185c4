package com.selnolio.mobile;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int _shared_operatordashboard_assets_sensors_ammonia = 2131230760;
        public static int _shared_operatordashboard_assets_sensors_level = 2131230761;
        public static int _shared_operatordashboard_assets_sensors_oxygen = 2131230762;
        public static int _shared_operatordashboard_assets_sensors_ph = 2131230763;
        public static int _shared_operatordashboard_assets_sensors_tds = 2131230764;
        public static int _shared_operatordashboard_assets_sensors_temperature = 2131230765;
        public static int assets_operatorheaderwater = 2131230845;
        public static int assets_startup_cyandotdark = 2131230846;
        public static int assets_startup_cyandotlight = 2131230847;
        public static int assets_startup_geometricadark = 2131230848;
        public static int assets_startup_geometricalight = 2131230849;
        public static int assets_startup_greenleafdark = 2131230850;
        public static int assets_startup_greenleaflight = 2131230851;
        public static int assets_startup_lockupdark = 2131230852;
        public static int assets_startup_lockuplight = 2131230853;
        public static int assets_startup_referenceframesdark = 2131230854;
        public static int assets_startup_referenceframeslight = 2131230855;
        public static int assets_startup_waterwavedark = 2131230856;
        public static int assets_startup_waterwavelight = 2131230857;
        public static int assets_startup_wordmarkdark = 2131230858;
        public static int assets_startup_wordmarklight = 2131230859;
        public static int ic_launcher_background = 2131230994;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231143;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231144;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231145;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231146;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231147;
        public static int rn_edit_text_material = 2131231165;
        public static int splashscreen_logo = 2131231173;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131886109;
        public static int expo_splash_screen_resize_mode = 2131886258;
        public static int gcm_defaultSenderId = 2131886270;
        public static int google_api_key = 2131886274;
        public static int google_app_id = 2131886275;
        public static int google_crash_reporting_api_key = 2131886276;
        public static int google_storage_bucket = 2131886277;
        public static int project_id = 2131886407;
        public static int react_native_dev_server_ip = 2131886409;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_monochrome = 2131689474;
        public static int ic_launcher_round = 2131689475;

        private mipmap() {
        }
    }

    public static final class color {
        public static int ag_icon_background = 2131099675;
        public static int colorPrimary = 2131099699;
        public static int splashscreen_background = 2131100608;

        private color() {
        }
    }

    public static final class raw {
        public static int selnolio_local_ca = 2131820544;
        public static int assets_fonts_barlowcondensedsemibold = 2131820545;
        public static int assets_startup_startupowner5a6a4ab8146a = 2131820546;
        public static int assets_startup_startupreferencedark = 2131820547;
        public static int assets_startup_startupreferencelight = 2131820548;
        public static int assets_startup_startupv2dark = 2131820549;
        public static int assets_startup_startupv2light = 2131820550;
        public static int keep = 2131820552;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131820553;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131820554;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131820555;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131820556;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131820557;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131820558;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131820559;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131820560;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131820561;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131820562;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131820563;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131820564;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131820565;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131820566;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131820567;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131820568;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131820569;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131820570;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131820571;

        private raw() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132082694;

        private xml() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951629;
        public static int Theme_App_SplashScreen = 2131952263;

        private style() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427401;

        private integer() {
        }
    }
}
