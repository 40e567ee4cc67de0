package app.lanviro;

public final class R {
    private R() {}

    public static final class color {
        public static int colorPrimary = 2131034161;
        public static int iconBackground = 2131034221;
        public static int splashscreen_background = 2131035064;
        private color() {}
    }

    public static final class drawable {
        public static int lanviro_notification = 2131165383;
        public static int assets_brand_splashicondark = 2131165318;
        public static int assets_brand_splashicon = 2131165317;
        public static int splashscreen_logo = 2131165539;
        public static int rn_edit_text_material = 2131165537;
        public static int __node_modules_exporouter_assets_arrow_down = 2131165224;
        public static int __node_modules_exporouter_assets_arrow_right = 2131165225;
        public static int __node_modules_exporouter_assets_checkmark = 2131165226;
        public static int __node_modules_exporouter_assets_error = 2131165227;
        public static int __node_modules_exporouter_assets_file = 2131165228;
        public static int __node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131165232;
        public static int __node_modules_exporouter_assets_forward = 2131165229;
        public static int __node_modules_exporouter_assets_pkg = 2131165230;
        public static int __node_modules_exporouter_assets_sitemap = 2131165236;
        public static int __node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131165231;
        public static int __node_modules_exporouter_assets_unmatched = 2131165237;
        public static int __node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131165234;
        public static int __node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131165233;
        public static int __node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131165235;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131755039;
        public static int react_native_dev_server_ip = 2131755349;
        public static int expo_splash_screen_resize_mode = 2131755138;
        private string() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131296328;
        private integer() {}
    }

    public static final class style {
        public static int Theme_App_SplashScreen = 2131821163;
        public static int AppTheme = 2131820557;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_monochrome = 2131558403;
        public static int ic_launcher_round = 2131558404;
        private mipmap() {}
    }

    public static final class raw {
        public static int keep = 2131689488;
        public static int __shared_fonts_out_archivo400 = 2131689473;
        public static int __shared_fonts_out_archivo500 = 2131689474;
        public static int __shared_fonts_out_archivo550 = 2131689475;
        public static int __shared_fonts_out_archivo600 = 2131689476;
        public static int __shared_fonts_out_archivo620 = 2131689477;
        public static int __shared_fonts_out_archivo650 = 2131689478;
        public static int __shared_fonts_out_archivo680 = 2131689479;
        public static int __shared_fonts_out_archivo750 = 2131689480;
        public static int __shared_fonts_out_archivoexpanded750 = 2131689481;
        public static int __shared_fonts_out_literata18400 = 2131689482;
        public static int __shared_fonts_out_literata18400italic = 2131689483;
        public static int __shared_fonts_out_literata18700 = 2131689484;
        public static int __shared_fonts_out_literata32400 = 2131689485;
        public static int __shared_fonts_out_literata32600 = 2131689486;
        public static int __shared_fonts_out_martianmono500 = 2131689487;
        public static int __node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131689472;
        private raw() {}
    }

    public static final class xml {
        public static int lanviro_backup = 2131951619;
        public static int lanviro_data_extraction = 2131951620;
        private xml() {}
    }
}
