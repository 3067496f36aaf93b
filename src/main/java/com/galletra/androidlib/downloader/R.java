package com.galletra.androidlib.downloader;

public final class R {
    public static final class dimen {
        public static final int font_header = 2130968579;
        public static final int padding_large = 2130968578;
        public static final int padding_medium = 2130968577;
        public static final int padding_small = 2130968576;
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837504;
    }
    public static final class id {
        public static final int boxButtons = 2131165193;
        public static final int boxProgressDownload = 2131165188;
        public static final int button1 = 2131165194;
        public static final int button2 = 2131165195;
        public static final int button3 = 2131165196;
        public static final int buttonCancel = 2131165192;
        public static final int imageAppIcon = 2131165184;
        public static final int progressBarIndeterminate = 2131165187;
        public static final int progressBarStatus = 2131165191;
        public static final int textAppTitle = 2131165185;
        public static final int textProgress1 = 2131165189;
        public static final int textProgress2 = 2131165190;
        public static final int textStatusMessage = 2131165186;
    }
    public static final class layout {
        public static final int layout_downloader = 2130903040;
    }
    public static final class string {
        public static final int app_name = 2131034112;
        public static final int keyCancel = 2131034120;
        public static final int keyCarrier = 2131034119;
        public static final int keyCheckRequiredFiles = 2131034151;
        public static final int keyConfirmUpdate = 2131034144;
        public static final int keyConnectFail = 2131034145;
        public static final int keyDeviceInvalid = 2131034155;
        public static final int keyDeviceNotSupportedDownload = 2131034154;
        public static final int keyDeviceNotSupportedGoogle = 2131034153;
        public static final int keyDontTurnOffPhone = 2131034137;
        public static final int keyDontTurnOffWifi = 2131034138;
        public static final int keyDownloadAnytimeMinimal = 2131034148;
        public static final int keyDownloadFail = 2131034140;
        public static final int keyDownloadNotificationTextFail = 2131034163;
        public static final int keyDownloadNotificationTextSuccess = 2131034164;
        public static final int keyDownloadNotificationTitleFinish = 2131034162;
        public static final int keyDownloadSuccessful = 2131034139;
        public static final int keyDownloading = 2131034122;
        public static final int keyErrorNoWifiDetected = 2131034131;
        public static final int keyErrorNoWifiDetected2 = 2131034132;
        public static final int keyExit = 2131034121;
        public static final int keyInstalling = 2131034123;
        public static final int keyLater = 2131034146;
        public static final int keyNo = 2131034116;
        public static final int keyNoNewVersion = 2131034143;
        public static final int keyNoWifiMinimal = 2131034147;
        public static final int keyNotifyMessageDownloadLater = 2131034136;
        public static final int keyNotifyMessageDownloadLater3GOrangeIL = 2131034165;
        public static final int keyNotifyMessageDownloadThroughCarrierExtra = 2131034134;
        public static final int keyNotifyMessageFail = 2131034114;
        public static final int keyNotifyMessageNoCarrier = 2131034135;
        public static final int keyNotifyMessageNoSD = 2131034127;
        public static final int keyNotifyMessageNotEnoughSpace = 2131034126;
        public static final int keyNotifyMessageNotEnoughSpaceOnSd = 2131034125;
        public static final int keyNotifyMessageOk = 2131034113;
        public static final int keyNotifyMessageWaitActivatingWifi = 2131034130;
        public static final int keyNotifyUnknownSourcesMessage = 2131034159;
        public static final int keyNotifyUnknownSourcesOption1 = 2131034160;
        public static final int keyNotifyUnknownSourcesOption2 = 2131034161;
        public static final int keyNotifyUnknownSourcesTitle = 2131034158;
        public static final int keyOk = 2131034117;
        public static final int keyRequestDownloadCancel = 2131034141;
        public static final int keyRequestDownloadFilesThroughCarrier = 2131034133;
        public static final int keyRequestDownloadNoWifiHint = 2131034129;
        public static final int keyRequestStartDownload = 2131034128;
        public static final int keyRetryWifi = 2131034118;
        public static final int keySendRequest = 2131034142;
        public static final int keyUnzipFail = 2131034157;
        public static final int keyUnzipMessageNotEnoughSpace = 2131034156;
        public static final int keyUnzipRequiredFiles = 2131034152;
        public static final int keyUse3G = 2131034150;
        public static final int keyUseWifi = 2131034149;
        public static final int keyVerifying = 2131034124;
        public static final int keyYes = 2131034115;
    }
    public static final class style {
        public static final int AppTheme = 2131099648;
    }
}
