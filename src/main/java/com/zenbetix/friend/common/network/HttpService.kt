/*
 * Declares the app's backend API as a Retrofit interface, and NetWorkManager turns it into a
 * working client through retrofit.create. Each method POSTs to a path resolved against the
 * Retrofit base URL, either as form fields named by @Field or as a prebuilt MultipartBody. Replies
 * are parsed by the Gson converter into a CommonInfo wrapper and delivered as an RxJava2
 * Observable, so the call runs only once something subscribes. Overloads that share a path differ
 * only by extra fields such as flag or b_user_id, and Retrofit leaves out any @Field whose value
 * is null. reply/replyComment is parsed as CommentInfo or ChildModel depending on which method is
 * called.
 */
package com.zenbetix.friend.common.network

import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.entity.AddLink
import com.zenbetix.friend.entity.CommentInfo
import com.zenbetix.friend.entity.HomeInfo
import com.zenbetix.friend.entity.LinkInfo
import com.zenbetix.friend.entity.LoginInfo
import com.zenbetix.friend.entity.PublicTopicInfo
import com.zenbetix.friend.entity.ReplyCommentInfo
import com.zenbetix.friend.entity.VersionInfo
import com.zenbetix.friend.home.model.BannerInfo
import com.zenbetix.friend.home.model.ChildModel
import com.zenbetix.friend.me.model.NewsFollowInfo

import io.reactivex.Observable

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 *@包名：com.zenbetix.friend.common.network
 *@类名：HttpService
 */
interface HttpService {
    /**
     * 微信授权码登录
     */
    @FormUrlEncoded
    @POST("login/WXlogin")
    fun wxLogin(
        @Field("code") code: String?
    ): Observable<CommonInfo<LoginInfo?>>

    /**
     *   手机号+验证码登录
     */
    @FormUrlEncoded
    @POST("login/loginIn")
    fun login(
        @Field("phone_number") phone_number: String?,
        @Field("verification_code") verification_code: String?
    ): Observable<CommonInfo<LoginInfo?>>

    /**
     *   退出登录
     */
    @FormUrlEncoded
    @POST("login/loginOut")
    fun loginOut(
        @Field("user_id") user_id: String?
    ): Observable<CommonInfo<String?>>

    /**
     *   手机号+微信3rd验证码登录
     */
    @FormUrlEncoded
    @POST("login/WXBDphone")
    fun WXBDphone(
        @Field("phone_number") phone_number: String?,
        @Field("third_verification") third_verification: String?,
        @Field("WxorApple") WxorApple: String?
    ): Observable<CommonInfo<LoginInfo?>>

    /**
     *   微信用户绑定手机号校验
     */
    @FormUrlEncoded
    @POST("login/WXBDVerification")
    fun WXBDVerification(
        @Field("phone_number") phone_number: String?,
        @Field("wx_user_id") wx_user_id: String?
    ): Observable<CommonInfo<String?>>

    /**
     *   获取验证码
     */
    @FormUrlEncoded
    @POST("login/getVerificationCode")
    fun getVerificationCode(
        @Field("phone_number") phone_number: String?
    ): Observable<CommonInfo<String?>>

    /**
     *  发动态
     */
    @POST("content/publishConten")
    fun publishConten(
        @Body body: MultipartBody?
    ): Observable<CommonInfo<String?>>

    /**
     *  获取首页动态
     */
    @FormUrlEncoded
    @POST("content/getAllContent")
    fun getAllContent(
        @Field("user_id") user_id: String?,
        @Field("pageNum") pageNum: String?,
        @Field("pageSize") pageSize: String?,
        @Field("longitude") longitude: String?,
        @Field("latitude") latitude: String?,
        @Field("recent_Content") recent_Content: String?,
        @Field("city") city: String?
    ): Observable<CommonInfo<List<HomeInfo>?>>

    /**
     *   删除自己的动态和动弹
     */
    @FormUrlEncoded
    @POST("content/delMYContentOrDT")
    fun delMYContentOrDT(
        @Field("content_id") content_id: String?
    ): Observable<CommonInfo<String?>>

    /**
     *  获取个人主页的动态和动弹
     */
    @FormUrlEncoded
    @POST("content/getMYContentOrDT")
    fun getMYContentOrDT(
        @Field("user_id") user_id: String?,
        @Field("pageNum") pageNum: String?,
        @Field("pageSize") pageSize: String?,
        @Field("flag") flag: String?
    ): Observable<CommonInfo<List<HomeInfo>?>>

    /**
     *  获取其他用户的主页
     */
    @FormUrlEncoded
    @POST("content/getOtherUserHome")
    fun getOtherHome(
        @Field("other_user_id") other_user_id: String?,
        @Field("pageNum") pageNum: String?,
        @Field("pageSize") pageSize: String?
    ): Observable<CommonInfo<List<LoginInfo>?>>

    /**
     *  获取动弹和动态详情
     */
    @FormUrlEncoded
    @POST("reply/CommentAndDTToDetails")
    fun CommentAndDTToDetails(
        @Field("content_id") content_id: String?
    ): Observable<CommonInfo<List<HomeInfo>>>

    /**
     * 获取动弹
     */
    @FormUrlEncoded
    @POST("content/getAllDT")
    fun getAllDT(
        @Field("user_id") user_id: String?,
        @Field("pageNum") pageNum: String?,
        @Field("pageSize") pageSize: String?
    ): Observable<CommonInfo<List<HomeInfo>?>>

    /**
     *  黑名单举报用户
     */
    @POST("blacklist/reportUser")
    fun reportUser(
        @Body body: MultipartBody?
    ): Observable<CommonInfo<String?>>

    /**
     *  动态搜索
     */
    @FormUrlEncoded
    @POST("content/getContentSearch")
    fun getContentSearch(
        @Field("user_id") user_id: String?,
        @Field("pageNum") pageNum: String?,
        @Field("pageSize") pageSize: String?,
        @Field("longitude") longitude: String?,
        @Field("latitude") latitude: String?,
        @Field("keywords") keywords: String?,
        @Field("city") city: String?
    ): Observable<CommonInfo<List<HomeInfo>?>>

    /**
     *  获取所有父级评论的方法
     */
    @FormUrlEncoded
    @POST("reply/getAllParentReply")
    fun getAllParentReply(
        @Field("content_id") content_id: String?,
        @Field("pageNum") pageNum: String?,
        @Field("pageSize") pageSize: String?
    ): Observable<CommonInfo<List<CommentInfo>?>>

    /**
     *  获取所有父级评论的方法（带标识）
     */
    @FormUrlEncoded
    @POST("reply/getAllParentReply")
    fun getAllParentReply(
        @Field("content_id") content_id: String?,
        @Field("pageNum") pageNum: String?,
        @Field("pageSize") pageSize: String?,
        @Field("flag") flag: String?
    ): Observable<CommonInfo<List<CommentInfo>?>>

    /**
     *  获取指定父级评论的评论详情
     */
    @FormUrlEncoded
    @POST("reply/getAllChildrenReply")
    fun getAllChildrenReply(
        @Field("content_id") content_id: String?,
        @Field("reply_id") reply_id: String?,
        @Field("pageNum") pageNum: String?,
        @Field("pageSize") pageSize: String?
    ): Observable<CommonInfo<List<ChildModel>?>>


    /**
     *  点赞的方法
     */
    @FormUrlEncoded
    @POST("reply/addLike")
    fun addLike(
        @Field("content_id") content_id: String?,
        @Field("user_id") user_id: String?
    ): Observable<CommonInfo<AddLink?>>

    /**
     *  取消点赞的方法
     */
    @FormUrlEncoded
    @POST("reply/cancelAddLike")
    fun cancelAddLike(
        @Field("content_id") content_id: String?,
        @Field("user_id") user_id: String?
    ): Observable<CommonInfo<AddLink?>>

    /**
     *  回复评论的方法
     */
    @FormUrlEncoded
    @POST("reply/replyComment")
    fun replyContent(
        @Field("content_id") content_id: String?,
        @Field("user_id") user_id: String?,
        @Field("reply_text") reply_text: String?,
        @Field("reply_id") reply_id: String?,
        @Field("is_reply_first") is_reply_first: String?
    ): Observable<CommonInfo<CommentInfo?>>

    /**
     *  回复评论的方法（带被回复用户）
     */
    @FormUrlEncoded
    @POST("reply/replyComment")
    fun replyContent(
        @Field("content_id") content_id: String?,
        @Field("user_id") user_id: String?,
        @Field("b_user_id") b_user_id: String?,
        @Field("reply_text") reply_text: String?,
        @Field("reply_id") reply_id: String?,
        @Field("is_reply_first") is_reply_first: String?
    ): Observable<CommonInfo<CommentInfo?>>

    /**
     *  回复二级评论的方法
     */
    @FormUrlEncoded
    @POST("reply/replyComment")
    fun replyChildContent(
        @Field("content_id") content_id: String?,
        @Field("user_id") user_id: String?,
        @Field("reply_text") reply_text: String?,
        @Field("reply_id") reply_id: String?,
        @Field("is_reply_first") is_reply_first: String?
    ): Observable<CommonInfo<ChildModel?>>

    /**
     *  回复二级评论的方法（带被回复用户）
     */
    @FormUrlEncoded
    @POST("reply/replyComment")
    fun replyChildContent(
        @Field("content_id") content_id: String?,
        @Field("user_id") user_id: String?,
        @Field("b_user_id") b_user_id: String?,
        @Field("reply_text") reply_text: String?,
        @Field("reply_id") reply_id: String?,
        @Field("is_reply_first") is_reply_first: String?
    ): Observable<CommonInfo<ChildModel?>>


    /**
     *  获取收到的点赞的方法
     */
    @FormUrlEncoded
    @POST("reply/receivedLike")
    fun receivedLike(
        @Field("user_id") user_id: String?,
        @Field("pageNum") pageNum: String?,
        @Field("pageSize") pageSize: String?
    ): Observable<CommonInfo<List<LinkInfo>?>>

    /**
     *  获取收到的评论的方法
     */
    @FormUrlEncoded
    @POST("reply/receivedComment")
    fun receivedComment(
        @Field("user_id") user_id: String?,
        @Field("pageNum") pageNum: String?,
        @Field("pageSize") pageSize: String?
    ): Observable<CommonInfo<List<ReplyCommentInfo>?>>


    /**
     * 获取所有轮播图
     */
    @POST("login/getAllBanner")
    fun getAllBanner(): Observable<CommonInfo<List<BannerInfo>?>>

    @POST("user/updateUserInformation")
    fun updateUserInformation(
        @Body body: MultipartBody
    ): Observable<CommonInfo<LoginInfo?>>

    /**
     * version_num is non-nullable here, so this field is sent on every call, whereas the nullable
     * fields elsewhere can be dropped; the server's reply is read as a nullable VersionInfo.
     */
    @FormUrlEncoded
    @POST("user/versionUpdate")
    fun versionUpdate(
        @Field("version_num") version_num: String
    ): Observable<CommonInfo<VersionInfo?>>

    /**
     *  获取话题下的动态
     */
    @FormUrlEncoded
    @POST("topic/getOneALLtopic")
    fun getOneALLtopic(
        @Field("user_id") user_id: String?,
        @Field("topic_id") topic_id: String?,
        @Field("pageNum") pageNum: String?,
        @Field("pageSize") pageSize: String?,
        @Field("recent_Content") recent_Content: String?
    ): Observable<CommonInfo<List<HomeInfo>?>>

    /**
     *  获取关注/粉丝列表
     */
    @FormUrlEncoded
    @POST("focus/focusList")
    fun focusList(
        @Field("other_user_id") other_user_id: String?,
        @Field("user_id") user_id: String?,
        @Field("pageNum") pageNum: String?,
        @Field("pageSize") pageSize: String?,
        @Field("type") type: String?
    ): Observable<CommonInfo<List<NewsFollowInfo>?>>

    /**
     *  关注用户
     */
    @FormUrlEncoded
    @POST("focus/focusOtherUser")
    fun focusOtherUser(
        @Field("user_id") user_id: String?,
        @Field("b_user_id") b_user_id: String?
    ): Observable<CommonInfo<String?>>

    /**
     *  取消关注用户
     */
    @FormUrlEncoded
    @POST("focus/cancelFocusOtherUser")
    fun cancelFocusOtherUser(
        @Field("user_id") user_id: String?,
        @Field("b_user_id") b_user_id: String?
    ): Observable<CommonInfo<String?>>

    /**
     *  关注话题
     */
    @FormUrlEncoded
    @POST("topic/focusTopic")
    fun focusTopic(
        @Field("user_id") user_id: String?,
        @Field("topic_id") topic_id: String?
    ): Observable<CommonInfo<String?>>

    /**
     *  取消关注话题
     */
    @FormUrlEncoded
    @POST("topic/cancelFocusTopic")
    fun cancelFocusTopic(
        @Field("user_id") user_id: String?,
        @Field("topic_id") topic_id: String?
    ): Observable<CommonInfo<String?>>

    /**
     *  获取关注的话题列表
     */
    @FormUrlEncoded
    @POST("topic/focusTopicList")
    fun focusTopicList(
        @Field("user_id") user_id: String?
    ): Observable<CommonInfo<List<PublicTopicInfo>?>>
}
