/*
 * Holds the card service's shared constants: retry settings, preference and JSON keys, record,
 * space and photo type names, and endpoint addresses. RETRY_INTERVALS has three entries, matching
 * RETRY_TIMES of 3, and the first is 0. STAGING is copied from BuildFlags when the class
 * initializes, and every URL constant is picked from it then. A build therefore talks to either
 * the preview host or the production host for all endpoints together.
 */
package com.miui.micloudsync.miprofile;

import app.build.BuildFlags;

/**
 * 名片管理服务常量
 */
public class MiProfileConstants {

    // Task Constants
    public static final int RETRY_TIMES = 3;
    // 缺省后退间隔时间
    public static final long[] RETRY_INTERVALS = {
            0, 1000, 2000
    };

    // Settings Constants
    // 多号码名片的号码列表
    public static final String ACC_USER_PHONE_LIST = "acc_user_phone_list";
    /**
     * The key name equals its string; changing the string would miss values saved under the old
     * key.
     */
    public static final String PREF_KEY_MIPROFILE_COMPLETE = "PREF_KEY_MIPROFILE_COMPLETE";

    // Local Database Constants
    // 没有etag
    public static final long ETAG_NEW = -1;
    /**
     * 1 * 1024 evaluates to 1024.
     */
    public static final long PHOTO_SIZE_MIN = 1 * 1024;

    // Recommendation Status
    // 回复status状态
    public static final String RECOMMEND_STATUS_RUNNING = "running";
    /**
     * The strings differ from the constant names: FINISHED is "recommended" and STALE is
     * "notRecommended", and code must compare against the strings.
     */
    public static final String RECOMMEND_STATUS_FINISHED = "recommended";
    public static final String RECOMMEND_STATUS_ERROR = "error";
    public static final String RECOMMEND_STATUS_STALE = "notRecommended";

    // 是否是试用环境
    public static final boolean STAGING = BuildFlags.STAGING;
    // 按环境选择的url
    public static final String URL_SETTING = STAGING ?
            "http://cardapi.preview.example/mic/card/v4.1/user/card/setting" : "https://cardapi.example/mic/card/v4.1/user/card/setting";
    /**
     * Like URL_SETTING, each endpoint below has a preview and a production form with the same
     * path, so adding or editing one means keeping both branches in step.
     */
    public static final String URL_SEND = STAGING ? "http://cardapi.preview.example/mic/card/v4.1/user/card/my/send" :
            "https://cardapi.example/mic/card/v4.1/user/card/my/send";
    public static final String URL_READ = STAGING ? "http://cardapi.preview.example/mic/card/v4.1/user/message/read" :
            "https://cardapi.example/mic/card/v4.1/user/message/read";
    public static final String URL_PHOTO = STAGING ? "http://cardapi.preview.example/mic/card/v4.1/user/card/photo" :
            "https://cardapi.example/mic/card/v4.1/user/card/photo";
    public static final String URL_CHECK = STAGING ? "http://cardapi.preview.example/mic/card/v4.1/user/card/others" :
            "https://cardapi.example/mic/card/v4.1/user/card/others";
    public static final String URL_ACCEPT = STAGING ? "http://cardapi.preview.example/mic/card/v4.1/user/card/accept" :
            "https://cardapi.example/mic/card/v4.1/user/card/accept";
    public static final String URL_REQUEST = STAGING ? "http://cardapi.preview.example/mic/card/v4.1/user/card/request" :
            "https://cardapi.example/mic/card/v4.1/user/card/request";
    public static final String URL_DELETE = STAGING ? "http://cardapi.preview.example/mic/card/v4.1/user/card/iknow/delete" :
            "https://cardapi.example/mic/card/v4.1/user/card/iknow/delete";
    public static final String URL_NICKNAME = STAGING ? "http://cardapi.preview.example/mic/card/v4.1/user/card/others/nick" :
            "https://cardapi.example/mic/card/v4.1/user/card/others/nick";
    public static final String URL_RECOMMEND = STAGING ? "http://cardapi.preview.example/mic/card/v4.1/user/card/recommends/init" :
            "https://cardapi.example/mic/card/v4.1/user/card/recommends/init";
    public static final String URL_BATCH_REQUEST = STAGING ? "http://cardapi.preview.example/mic/card/v4.1/user/card/request/batch" :
            "https://cardapi.example/mic/card/v4.1/user/card/request/batch";

    // Response Constants
    public static final String JSON_KEY_CODE = "code";
    /**
     * JSON_KEY_HAS_MIPROFILE reads the response field "hasCard", not a field named after the
     * constant.
     */
    public static final String JSON_KEY_RETRIABLE = "retriable";
    public static final String JSON_KEY_DATA = "data";
    public static final String JSON_KEY_KSS = "kss";
    public static final String JSON_KEY_STORAGE = "storage";
    public static final String JSON_KEY_HAS_MIPROFILE = "hasCard";
    public static final String JSON_KEY_RECOMMEND_STATUS = "status";
    public static final String JSON_VALUE_CAN_INVITE = "canInvite";

    // Request Constants
    public static final String KEY_BATCH_REQUEST = "batchContent";
    /**
     * KEY_BATCH_REQUEST is sent as "batchContent", unlike the other request keys, whose strings
     * follow their names.
     */
    public static final String KEY_PHONE_NUMBER = "phoneNumber";
    public static final String KEY_VALUE = "value";
    public static final String KEY_TYPE = "type";

    // MiProfile Sync Service Constants
    public static final String SOURCE_ID = "default";
    public static final String APP_ID = "cloudcard";

    // PDC Record Types
    public static final String RECORD_TYPE_CARD = "card";
    /**
     * "relation" and "message" are also the space ids of the same name, but cards use record type
     * "card" and space id "mycard", so the two sets cannot be swapped.
     */
    public static final String RECORD_TYPE_RELATION = "relation";
    public static final String RECORD_TYPE_MESSAGE = "message";

    // Photo Type
    public static final String PHOTO_TYPE_SMALL = "thumbnail";
    /**
     * The small photo type is "thumbnail", while the big one reuses the plain word "photo".
     */
    public static final String PHOTO_TYPE_BIG = "photo";

    // MiProfile Reason Constants
    public static final String RELATION_OPERATOR_OTHER = "theOther";
    public static final String RELATION_REASON_ACCEPT = "accept";

    // Space Id
    public static final String SPACE_ID_CARD = "mycard";
    /**
     * These match RECORD_TYPE_RELATION and RECORD_TYPE_MESSAGE by string, whereas SPACE_ID_CARD
     * differs from RECORD_TYPE_CARD.
     */
    public static final String SPACE_ID_RELATION = "relation";
    public static final String SPACE_ID_MESSAGE = "message";

    // MiProfile Data Types
    public static final String TYPE_CLOUD_CARD = "CloudCard";
    /**
     * Both type names are case-sensitive strings compared as written.
     */
    public static final String TYPE_CLOUD_CARD_SNIPPET_VISIBLE = "ContactSnippetVisible";
}
