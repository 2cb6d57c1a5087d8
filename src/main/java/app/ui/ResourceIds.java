/*
 * Constant integer ids for string resources, grouped under a nested class. The numbers are fixed
 * literals, so they refer to the right strings only while they equal the ids the resource build
 * assigns to these names.
 */
package app.ui;

public final class ResourceIds {
    /**
     * Field names match the string resource names they stand for, covering app, lyrics feedback,
     * account error and prompt text.
     */
    public static final class StringIds {
        public static final int app_name = 2131689541;
        public static final int completely_wrong_lyrics = 2131689639;
        public static final int contains_mistakes = 2131689645;
        public static final int error_code_account_not_verified = 2131689837;
        public static final int error_code_email_already_in_use = 2131689838;
        public static final int error_code_invalid_email = 2131689839;
        public static final int error_code_malformed_password = 2131689840;
        public static final int error_code_something_wrong = 2131689841;
        public static final int error_code_wrong_email_or_password = 2131689842;
        public static final int incomplete_lyrics = 2131690171;
        public static final int instrumental = 2131690174;
        public static final int mxm_default_copyright = 2131690329;
        public static final int not_now = 2131690354;
        public static final int offensive_words_or_spam = 2131690390;
        public static final int unknown_artist_name = 2131690739;
        public static final int unknown_track_name = 2131690743;
        public static final int update = 2131690744;
    }
}
