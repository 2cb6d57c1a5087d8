package app.ui;

/**
 * Wrapper class for application resources. This class allows publishers to isolate
 * application-level resource names from MXMAdmob resource names when including the library.
 *
 */
public final class AdResources {


    /**
     * These are string resource ids, not the keys themselves. Resolve them with getString.
     */
    public final static class ApiKeys {

    	/**
         * This is your application's flurry key. Create and get this value by visiting
         * http://www.flurry.com, create an app and get the api key associated to it.
         */
        public static final int flurry_api_key = R.string.mxmad_flurry_api_key;

        /**
         * This is your application's InMobi key.
         */
        public static final int inmobi_api_key = R.string.mxmad_inmobi_api_key;

    }

    /**
     * Layout resource ids for inflating ad views.
     */
    public final static class AdLayouts {

        /**
         * Default native ad component.
         */
        public static final int mxmad_native = R.layout.mxmad_native;

        /**
         * Native ad component, 50 format.
         */
        public static final int mxmad_native_50 = R.layout.mxmad_native_50;

        /**
         * Native ad component, 90 format.
         */
        public static final int mxmad_native_90 = R.layout.mxmad_native_90;

        /**
         * Default banner ad component, 250 format.
         */
        public static final int mxmad_banner_250 = R.layout.mxmad_banner_250;

        /**
         * Default banner ad component, 50 format.
         */
        public static final int mxmad_banner_50 = R.layout.mxmad_banner_50;

        /**
         * Default banner ad component, 90 format.
         */
        public static final int mxmad_banner_90 = R.layout.mxmad_banner_90;

        /**
         * Default banner ad component that wraps its content.
         */
        public static final int mxmad_banner_wrap = R.layout.mxmad_banner_wrap;

        /**
         * Default loading component.
         */
        public static final int mxmad_loader = R.layout.mxmad_loader;
    	
    	/**
         * AdMob app install ad component.
         */
        public static final int mxmad_native_admob_app_install = R.layout.mxmad_native_admob_app_install;

        /**
         * AdMob content ad component.
         */
        public static final int mxmad_native_admob_content = R.layout.mxmad_native_admob_content;
        

	}

    /**
     * View ids that the ad layouts use for their parts.
     */
    public final static class AdIds {
    	
    	/** Ad application icon image view id */
    	public static final int ad_app_icon = R.id.ad_app_icon;

        /** Attribution TextView id */
		public static final int ad_attribution = R.id.ad_attribution;
		
		/** Back button ID */
		public static final int ad_back = R.id.ad_back;
		
		/** Banner ID */
		public static final int ad_banner = R.id.ad_banner;
		
		/** Body TextView id */
		public static final int ad_body = R.id.ad_body;
		
		/** Call to action TextView id */
		public static final int ad_call_to_action = R.id.ad_call_to_action;
		
		/** Call to action TextView container id */
		public static final int ad_call_to_action_layout = R.id.ad_call_to_action_layout;
		
		/** Ad choices ImageView id */
		public static final int ad_choices = R.id.ad_choices;
		
		/** Close button id */
		public static final int ad_close = R.id.ad_close;

        /** Debug view */
        public static final int ad_debug = R.id.ad_debug;

		/** Flurry ad id */
		public static final int ad_flurry = R.id.ad_flurry;
		
		/** Headline TextView id */
		public static final int ad_headline = R.id.ad_headline;

        /** Ad image id */
        public static final int ad_image = R.id.ad_image;

		/** Linear layout id */
		public static final int ad_linearLayout = R.id.ad_linearLayout;
		
		/** Mopub opt out icon id */
		public static final int ad_mopub_optout = R.id.ad_mopub_optout;
				
		/** Stars view id */
		public static final int ad_stars = R.id.ad_stars;
		
		/** Progress bar id */
		public static final int progressBar = R.id.progressBar;
		
    }

    /**
     * Drawable resource ids. ad_mopub_daa points to a drawable with a different resource name.
     */
    public final static class AdDrawables {
    	
    	/** Main button drawable */
    	public static final int ad_button = R.drawable.ad_button;
    	
    	/** Close X drawable */
    	public static final int ad_close_red = R.drawable.ad_close_red;
    	
    	/** Cta drawable */
    	public static final int ad_cta = R.drawable.ad_cta;
    	
    	/** Flurry Starburst drawable */
    	public static final int ad_flurry_starburst = R.drawable.ad_flurry_starburst;
    	
    	/** Mopub Optout drawable */
    	public static final int ad_mopub_daa = R.drawable.ic_daa_20pt_logo_2x;
    	
    	/** Rating bar unselected stars drawable */
    	public static final int ad_rate_off = R.drawable.ad_rate_off;
    	
    	/** Rating bar half selected stars drawable */
    	public static final int ad_rate_half = R.drawable.ad_rate_half;
    	
    	/** Rating bar selected stars drawable */
    	public static final int ad_rate_on = R.drawable.ad_rate_on;
    	
    	/** Rating bar drawable */
    	public static final int ad_ratingbar = R.drawable.ad_ratingbar;
    	
    	/** Grey rounded rect drawable */
    	public static final int ad_rounded_rectangle_grey = R.drawable.ad_rounded_rectangle_grey;
    	
    }
    
    
    /**
     * Color resource ids. Resolve them through Resources before use.
     */
    public final static class AdColors {
    	
    	/** Background color for ads */
    	public static final int ad_background = R.color.ad_background;

        /** Blue color */
    	public static final int ad_blue = R.color.ad_blue;
    	
    	/** Grey color */
    	public static final int ad_grey = R.color.ad_grey;
    	
    	/** Black transparent background color */
    	public static final int ad_transparent_black = R.color.ad_transparent_black;
    	
    	/** MXM color */
    	public static final int mxm_ad_1 = R.color.mxm_ad_1;
    	
    	/**
    	 * Like the colors below, an undocumented id.
    	 */
    	public static final int mxm_ad_2 = R.color.mxm_ad_2;

    	public static final int mxm_ad_3 = R.color.mxm_ad_3;

    	public static final int mxm_ad_4 = R.color.mxm_ad_4;

    	public static final int mxm_ad_5 = R.color.mxm_ad_5;
    	
    }
    
    
}
