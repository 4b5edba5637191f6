/*
 * Holds app-wide constants: a log tag, notification channel IDs, numeric command and item-type
 * codes, connection-type and sizing values, and nested groups of string keys. Param and Event
 * strings serve as parameter names and event names passed to FirebaseAnalytics.logEvent, as
 * SettingsFragment shows. Nothing here has state or behaviour, so changing a value changes every
 * place that reads it.
 */
package in.beldenex.swifttransfer;

public class Const {
    public static final String LOG_TAG = "swift4447";

    /**
     * Channel IDs that SwiftTransfer registers on Android O and later; from that version a
     * notification must name one of these IDs.
     */
    public static final String SERVICE_CHANNEL_ID = "service";
    public static final String REMINDER_CHANNEL_ID = "reminder";

    /**
     * Command codes are shorts and the item-type codes below are bytes; within each group every
     * value is distinct, and no command constant uses 2.
     */
    public static final short CMD_SERVER_AUTH = 0;
    public static final short CMD_SERVER_NAME = 1;
    public static final short CMD_SERVER_DP = 3;
    public static final short CMD_CLIENT_ADDRESS = 4;
    public static final short CMD_CLIENT_MEMBERS = 5;
    public static final short CMD_CLIENT_NAME = 6;
    public static final short CMD_CLIENT_DP = 7;
    public static final short CMD_CLIENT_VERSION = 8;

    public static final byte TYPE_APP = 1;
    public static final byte TYPE_IMAGE = 2;
    public static final byte TYPE_VIDEO = 3;
    public static final byte TYPE_MUSIC = 4;
    public static final byte TYPE_FILE = 5;
    public static final byte TYPE_INFO = 6;
    public static final byte TYPE_NEW = 7;
    public static final byte TYPE_CHUNK = 8;
    public static final byte TYPE_DIR = 9;
    public static final byte TYPE_DIR_FILE = 10;

    /**
     * The two connection-type values start at 1 and differ from each other.
     */
    public static final int CONNECTION_TYPE_DEFAULT = 1;
    public static final int CONNECTION_TYPE_FILE_INFO = 2;

    public static final int NUMBER_HISTORY = 50;
    public static final int NUMBER_BUFFER = 128;
    /**
     * 32 * 1024 = 32,768 bytes.
     */
    public static final int BUFFER_SIZE = 32 * 1024;

    /**
     * A size in dp; SettingsFragment converts it to pixels with dpToPx and uses it for both sides
     * of the picture thumbnail.
     */
    public static final int DP_THUMBNAIL_SIZE = 48;

    public static final int COLUMN_WIDTH = 85;
    public static final int THROW_ANIMATION_DURATION = 500;

    /**
     * Derived from the two constants above: 128 * 32,768 = 4,194,304 bytes, so changing either one
     * also moves this value.
     */
    public static final long FILE_MIN_LENGTH = NUMBER_BUFFER * BUFFER_SIZE;

    /**
     * Differs from SettingsFragment.REQUEST_DP, which is 4, so the two request codes can be told
     * apart in a result callback.
     */
    public static final int REQUEST_CODE_INSTALL = 5;

    /**
     * Bundle parameter keys; SettingsFragment logs SETTING_NAME, VALUE and DEFAULT with its
     * analytics events.
     */
    public static class Param {
        public static final String PERMISSION_NAME = "permission_name";
        public static final String PERMISSION_ACCEPTED = "permission_accepted";
        public static final String TYPE = "type";
        public static final String METHOD_NAME = "method_name";
        public static final String FILE_COUNT="file_count";
        public static final String LENGTH="length";
        public static final String TIME="time";
        public static final String VALUE="value";
        public static final String SETTING_NAME="setting_name";
        public static final String LAYOUT_TYPE = "layout_type";
        public static final String SHARED_FILES_COUNT="shared_files_count";
        public static final String APPS_COUNT="apps_count";
        public static final String IMAGES_COUNT="images_count";
        public static final String VIDEOS_COUNT="videos_count";
        public static final String MUSIC_COUNT="music_count";
        public static final String FILES_COUNT="files_count";
        public static final String CONNECTION_VIA="via";
        public static final String SHARE_VIA="share_via";
        public static final String SHARE_FILE_TYPE="share_file_type";
        public static final String SHARE_FILE_COUNT="share_file_count";
        public static final String MEMBERS_COUNT = "members_count";
        public static final String APP_INSTALL_ALLOWED = "app_install_allowed";
        public static final String ERROR = "error";
        public static final String SORT_BY = "sort_by";
        public static final String SORT_ORDER = "sort_order";
        public static final String FROM = "from";
        public static final String TO = "to";
        public static final String COUNT = "count";
        public static final String DEFAULT = "default";
    }

    public static class Value {
        public static final String CONNECTION_NSD = "nsd";
        public static final String CONNECTION_WIFI_DIRECT = "wifi_direct";
        public static final String CONNECTION_HOST = "host";
        public static final String CONNECTION_ID = "id";
        public static final String LOG_TYPE_APP = "app";
        public static final String LOG_TYPE_IMAGE = "image";
        public static final String LOG_TYPE_VIDEO = "video";
        public static final String LOG_TYPE_MUSIC = "music";
        public static final String LOG_TYPE_MEDIA = "media";
        public static final String LOG_TYPE_FILE = "file";
        public static final String SORT_BY_NAME = "name";
        public static final String SORT_BY_DATE_MODIFIED = "date_modified";
        public static final String SORT_ORDER_ASCENDING = "ascending";
        public static final String SORT_ORDER_DESCENDING = "descending";
        public static final String LAYOUT_LIST = "list";
        public static final String LAYOUT_GRID = "grid";
    }

    /**
     * Event names passed to FirebaseAnalytics.logEvent; SettingsFragment sends SET_NAME, SET_DP
     * and SETTINGS_CHANGED.
     */
    public static class Event {
        public static final String FILE_RECEIVED = "file_received";
        public static final String FILE_SENT = "file_sent";
        public static final String CONNECTION_ATTEMPT = "connection_attempt";
        public static final String PERMISSION_RESULT = "permission_result";
        public static final String SHARE = "share";
        public static final String SEND = "send";
        public static final String SEND_WITHOUT_CONNECTING="send_without_connecting";
        public static final String SHARE_FILE = "share_file";
        public static final String SORT = "sort";
        public static final String VERSION_CONFLICT = "version_conflict";
        public static final String UPDATED = "updated";
        public static final String RATE_APP = "rate_app";
        public static final String INSTALL_PERMISSION_RESULT = "install_permission_result";
        public static final String LAYOUT_CHANGE = "layout_change";
        public static final String SEND_FEEDBACK = "send_feedback";
        public static final String SEND_DIR = "send_dir";
        public static final String CONNECTION_ERROR = "connection_error";
        public static final String SETTINGS_CHANGED = "settings_changed";
        public static final String SET_NAME = "set_name";
        public static final String SET_DP = "set_dp";
        public static final String SEND_ON_SCROLL = "send_on_scroll";
        public static final String NSD_ERROR = "nsd_error";
        public static final String VISIT_WEBSITE = "visit_website";
        public static final String FIRST_RUN = "first_run";
        public static final String WIFI_DIRECT_UNSUPPORTED = "wifi_direct_unsupported";
        public static final String WIFI_DIRECT_ERROR = "wifi_direct_error";
    }
}
