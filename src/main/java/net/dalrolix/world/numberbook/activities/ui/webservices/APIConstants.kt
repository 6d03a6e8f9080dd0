/*
 * Holds the web service's base addresses and request path names as strings in a companion object,
 * so they are read through the class name without an instance. The path names are bare segments
 * with no slashes, while the URL fields below are full addresses.
 */
package net.dalrolix.world.numberbook.activities.ui.webservices

class APIConstants {


    companion object {


        val GETPOSTBYID = "getpost"
        val DELETEComment = "delcomment"
        val DISLIKE = "dellike"
        val GETCOMMENTS = "getcmnts"
        val ADDCOMMENT = "addcomment"
        val DELETEPOST = "delpost"


        val UPDATE_POST = "updatepost"


        /**
         * Declared var, unlike most entries here, so any code can reassign it at runtime. It ends
         * in a slash, and the path names carry none.
         */
        var MAIN_ENDPOINT = "https://api.backend.example/api/v1/"
        var REGISTERATIONREQUEST = "registeruser"
        val CONTACTS_REQUEST = "newcontact"
        val SEARCH_REQUEST = "manualsearch4"
        val CALL_SEARCH_REQUEST = "contactsearch4"
        val UPGRADE_REQUEST = "upgradeuser"
        val SEND_CODE = "verifycode"
        val RESEND_CODE = "resendcode"
        val PHOTO_REQUEST = "updatephoto2"



        /**
         * These three are complete addresses on their own hosts. All are var, so they can be
         * replaced at runtime.
         */
        var imageRetrieveURL = "http://images.cdn.example/"
        var deleteImageURL = "https://images.example/api/deleteimage/"
        var uploadFileURL = "https://photo-upload.example/api/uploadfile"
        val verifyUpdate = "verifyupdatedcode"
        var verifyResendCode = "resendupdatedcode"
        var updateProfile = "updateprofile"
        val cancelUser = "canceluserpack"
        val searchByName = "searchbyname"
        val reportRequest = "addrequest"
        val loginByNumber = "loguserphone2"
        val getVerify = "verifyphonelogin"
        val checkCode = "verifyphonecode2"
        val completeProfile = "validateprofiledata2"
        val newSocialResult = "socialregister"
        val newUpgrade = "newupgradeuser"
        val renewAction = "renewuserpack"
        val getclassification = "getclassification"
        val makePost = "postmsg"
        val getPosts = "getposts3"
        val ADD_LIKE = "addlike"

    }
}
