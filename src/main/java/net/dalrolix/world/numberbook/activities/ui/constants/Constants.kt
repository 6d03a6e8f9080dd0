/*
 * Holds app-wide constants in one companion object, so any code can read them without an instance:
 * integer request codes, two call-type integers, many string keys and a few mutable flags. The val
 * and const val members are fixed. Each var is one shared static value, so a write from any caller
 * is seen by every later reader in the process.
 */
package net.dalrolix.world.numberbook.activities.ui.constants

class Constants {
    companion object {
        /**
         * The three request codes 11, 10 and 9001 are distinct, so a result handler comparing
         * against them can tell which request returned.
         */
        val REQUEST_SMS = 11
        val REQUEST_STORAGE = 10
        val RC_SIGN_IN = 9001
        /**
         * OUTGOING (1) and INCOMMING (0) are compile-time constants usable as when branches; a
         * call type other than 0 or 1 matches neither.
         */
        const val OUTGOING = 1 //This is call Type constant
        const val INCOMMING = 0 //This is call Type constant
        /**
         * CALL_TYPE and callType below both equal "call_type", so either name gives the same key
         * string.
         */
        const val CALL_TYPE = "call_type"
        /**
         * isScrolling, showBack and isFirstSearch start with these values, and nothing here resets
         * them, so each keeps whatever was last assigned until the process ends.
         */
        var isScrolling = false
        var showBack = false
        val CURRENT_CITY = "current_city"
        var isFirstSearch = true
        val AUTO_START_ASKED = "ask_auto_start_"
        val FROMUPDATE = "from_update"
        val frombackN = "backN"
        val fromback = "back"
        val RTOKEN = "rtoken"
        val FIRST_LOGIN = "first_login"
        val PACKAGE_ID = "packageID"
        val LOGGED = "logged"
        val MAX_DAYS = "maxDays"
        val DAYS_NO = "daysNo"
        val DATABASE_ID = "databaseId"
        val SPECIAL_USER_EMAIL = "email"
        val SPECIAL_USER_JOB = "job"
        val SPECIAL_USER_NAME = "sname"
        val SPECIAL_USER_GENDER = "gender"
        val SPECIAL_USER_NUMBER = "snumber"
        val PACKST = "packSt"
        val NUM = "phoneNo"
        val INVERIFY = "inVerify"
        val USER_PHOTOS = "userPhotos"
        val TEMP_PACK_ID = "tempPackId"
        val NORMAL_USER_NAME = "username"
        val LAST_SEARCHED = "lastSearched"
        val TEMP_SPECIAL = "tempSpecial"
        val SPECIAL_USER_CountryName = "counrtryname"
        val LASTUPDATEDPHOTONUMBER = "last_updated"
        val APP_BILLING_CERTIFICATE = "YOUR_BILLING_PUBLIC_KEY"
        val MonthlyPakage = "dalilk_monthly_package"
        val halfYearPackage = "dalilk_half_year_package"
        val yearlyPackage = "dalilk_yearly_package"
        val recentUpgradedPackage = "recent_package"
        val invalidPack = "invalidPack"
        val inFillingData = "in_filling_data"
        val isIncomingAllowed = "isIncomingAllowed"
        val isoutgoingAllowed = "isoutgoingAllowed"
        val toastPosition = "position"
        val WAD = "wad"
        val currentUserLocation = "currentUserLocation"
        val fromNotification = "fromNotification"
        val points = "points"
        val SPECIAL_USER_NUMBER_byNumber = "bynumber"
        /**
         * From here several key names are var, so any caller could reassign one and change the
         * string that every later reader uses.
         */
        var address = "userAddress"
        var company = "userCompany"
        var latestSearch = "latestSearch"
        var byNum = "byNum"
        val byName = "byName"
        var latestCode = "latestCode"
        var lastName = "lastName"
        var latestCodeByName = "latestCodeByName"
        var lastNameByName = "lastNameByName"
        /**
         * numberByNumber equals byNumberNumber declared below, so both names yield the same
         * string.
         */
        var byNumberfullName = "byNumberFullName"
        var numberByNumber = "byNumberNumber"
        var byNumberAddress = "byNumberAddress"
        var byNumberCompany = "byNumberCompany"
        var byNumberGender = "ByNumberGender"
        var byNumberJob = "byNumberJob"
        var byNumberEmail = "byNumberEmail"
        var byNumberId = "byNumberId"
        val LOGIN_TYPE = "login_type"
        val nextPhoto = "nextPhoto"
        val byNumberNumber = "byNumberNumber"
        val byNumberDescription = "description"
        val callType = "call_type"
        val isFirstTime = "isFisrt"
        val callinorout = "inorout"
        val lang = "language"
        val mobileData = "mobileData"
        val wifi = "wifi"
        //Between ads
        val betweenAd = "YOUR_FACEBOOK_BETWEEN_AD_ID"
        //Facebook Ads
        val facebookBannerAd = "YOUR_FACEBOOK_BANNER_AD_ID"
        val facebookPopupAd = "YOUR_FACEBOOK_POPUP_AD_ID"
        val facebookNativeAd = "YOUR_FACEBOOK_NATIVE_AD_ID"
        //Google Ads
        val googlePopup = "YOUR_GOOGLE_POPUP_AD_UNIT_ID"
        val googleNative = "YOUR_GOOGLE_NATIVE_AD_UNIT_ID"
        val googleBanner = "YOUR_GOOGLE_BANNER_AD_UNIT_ID"
        val rewardAd = "YOUR_GOOGLE_REWARD_AD_UNIT_ID"
        /**
         * firstSocial is a var, so, unlike the vals above it, its key string can be reassigned at
         * runtime.
         */
        var firstSocial = "first_social"
    }
}
