/*
 * Shows one screen that either publishes a post with optional images or sends a report or block
 * against another user, depending on the integer "pagerType" extra. init reads the extras, sets
 * the title and hint, and wires the submit button to a multipart upload. Publishing goes through
 * publishConten, while reporting and blocking go through jubao and reportUser. Picked images come
 * back through onActivityResult, are compressed by yasuo, and are merged by setImageData into the
 * path list that the grid adapter shares. Both upload paths read that same list when building
 * their file parts.
 */
package com.zenbetix.friend.home

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.zenbetix.friend.R
import com.zenbetix.friend.common.BaseActivity
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.home.adapter.PublicAdapter
import com.zenbetix.friend.util.Location
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.util.TakephotoUtils
import com.zenbetix.friend.window.LoadDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.ArrayList

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

class PublicDynamicActivity : BaseActivity() {

    /**
     * Mode 0 to 3; mode 0 also sends location and city, and modes 2 and 3 take the report or block
     * path and cap images at three.
     */
    private var pagerType: Int = 0
    /**
     * The same instance is handed to PublicAdapter, so changes here show after
     * notifyDataSetChanged; an empty string marks the open slot and is never uploaded.
     */
    private var list:java.util.ArrayList<String>?=null
    private var adapter:PublicAdapter?=null
    private var b_user_id :String?=null//被举报/拉黑人的id
    private var rv_image:RecyclerView?=null
    override fun layoutId(): Int = R.layout.activity_public_dynamic

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        pagerType=intent.getIntExtra("pagerType",0)
        b_user_id=intent.getStringExtra("b_user_id")
        val tv_title = findViewById<TextView>(R.id.tv_title)
        val et_dy_content = findViewById<EditText>(R.id.et_dy_content)
        val tv_public = findViewById<TextView>(R.id.tv_public)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        when (pagerType){
            0->{
                tv_title.text="发布结伴"
                et_dy_content.hint="结伴须知:\n1.结伴信息仅同城可见。\n2.结伴请勿输入微信等联系方式。\n3.认真填写结伴内容，提高结伴成功率。"
            }
            1->{
                tv_title.text="发布动态"
                et_dy_content.hint="分享你的旅途风光"
            }
            2->{
                tv_title.text="举报"
                et_dy_content.hint="请输入举报内容"
                tv_public.text="确定"
            }
            3->{
                tv_title.text="拉黑"
                et_dy_content.hint="请输入拉黑内容"
                tv_public.text="确定"
            }
        }

        rv_image= findViewById(R.id.rv_image)
        list=ArrayList()
        // Starts with only the empty slot, so the grid shows one tile before any image is chosen.
        list!!.add("")
        adapter=PublicAdapter(list!!,pagerType)
        val resources = rv_image?.resources
        if(resources!=null) {
            val space = resources.getDimensionPixelSize(R.dimen.dynamic_grid_buttom)
            // The span count of 3 decides which items SpaceItemDecoration treats as the first row.
            rv_image?.addItemDecoration(SpaceItemDecoration(space, 3))
        }
        rv_image?.adapter=adapter

        tv_public.setOnClickListener {
            if(pagerType==2||pagerType==3){
                //举报或拉黑
                jubao(et_dy_content.text.toString(),pagerType)

            }else {
                //发布
                if (pagerType == 0 && Location.location == null) {
                    // Reached when mode 0 has no location yet; returning here keeps the later !!
                    // reads of Location.location from throwing.
                    Toast.makeText(this, "请开启定位权限", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val content = et_dy_content.text.toString()
                // Trimmed so whitespace-only text counts as empty, but the content sent later is
                // the untrimmed text.
                if (TextUtils.isEmpty(content.trim())) {
                    Toast.makeText(this, "请输入发布内容", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                val dialog= LoadDialog(this)
                dialog.show()

                val builder = MultipartBody.Builder().setType(MediaType.parse("multipart/form-data"))

                // Modes other than 0 send 0.0 for both coordinates and an empty city.
                var longitude=0.0
                var latitude=0.0
                var city=""
                if(pagerType==0){
                  city=Location.location!!.city
                  longitude=Location.location!!.longitude
                  latitude=Location.location!!.latitude
                }
                // Falls back to an empty user_id when there is no login info, rather than stopping
                // the upload.
                var user_id=""
                val loginInfo = PublicUtil.getLoginInfo()
                if(loginInfo!=null&&!TextUtils.isEmpty(loginInfo.user_id))
                    user_id=loginInfo.user_id!!

                // flag carries pagerType unchanged, so this request sends 0 or 1.
                builder.addFormDataPart("user_id", user_id)
                        .addFormDataPart("longitude", "" + longitude)
                        .addFormDataPart("latitude", "" + latitude)
                        .addFormDataPart("city", city)
                        .addFormDataPart("flag", pagerType.toString())
                        .addFormDataPart("content",et_dy_content.text.toString())

                // Empty entries are the open slot; each real path becomes its own uploadFile part
                // named after its file.
                for (path in list!!) {
                    if (!TextUtils.isEmpty(path)) {
                        val file = File(path)
                        val body = RequestBody.create(MediaType.parse("image/*"), file)
                        builder.addFormDataPart("uploadFile", file.name, body)
                    }
                }
                NetWorkManager.instance.httpService
                        .publishConten(builder.build())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : BaseObserver<String>() {
                            // Failure only closes the dialog, keeping the screen and the typed
                            // text so the user can submit again.
                            override fun onFail(data: String?, code: Int, errorMsg: String) {
                                dialog.dismiss()
                            }

                            override fun onSuccess(commonInfo: CommonInfo<String>, data: String?) {
                                // The "public_dynamic" broadcast lets receivers registered for
                                // that action refresh after a post.
                                val intent= Intent("public_dynamic")
                                sendBroadcast(intent)
                                dialog.dismiss()
                                finish()
                            }
                        })
            }
        }
    }

    /**
     * Sends a report (mode 2) or block (mode 3) for b_user_id with the typed text and any chosen
     * images, then closes the screen on success.
     */
    fun jubao(text:String,pagerType:Int){

        // Returns without a dialog or request when the text or the target id is empty; unlike
        // publishing, the text is not trimmed first.
        if(TextUtils.isEmpty(text)||TextUtils.isEmpty(b_user_id))
            return

        val dialog= LoadDialog(this)
        dialog.show()

        val builder = MultipartBody.Builder().setType(MediaType.parse("multipart/form-data"))

        var user_id=""
        val loginInfo = PublicUtil.getLoginInfo()
        if(loginInfo!=null&&!TextUtils.isEmpty(loginInfo.user_id))
            user_id=loginInfo.user_id!!

        builder.addFormDataPart("user_id", user_id)
        if(pagerType==2)
            builder.addFormDataPart("action", "1")//举报
        else
            builder.addFormDataPart("action", "0")//拉黑
        // b_user_id is known to be non-empty here because of the check at the top.
        builder.addFormDataPart("b_user_id", b_user_id)
                .addFormDataPart("report_txt",text)

        // Reads the activity field list, not a parameter, so images merged by setImageData are
        // included.
        for (path in list!!) {
            if (!TextUtils.isEmpty(path)) {
                val file = File(path)
                val body = RequestBody.create(MediaType.parse("image/*"), file)
                builder.addFormDataPart("uploadFile", file.name, body)
            }
        }
        NetWorkManager.instance.httpService
                .reportUser(builder.build())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<String>() {
                    override fun onFail(data: String?, code: Int, errorMsg: String) {
                        dialog.dismiss()
                    }

                    override fun onSuccess(commonInfo: CommonInfo<String>, data: String?) {
                        dialog.dismiss()
                        if(pagerType==2)
                            Toast.makeText(this@PublicDynamicActivity,"举报成功",Toast.LENGTH_SHORT).show()
                        else
                            Toast.makeText(this@PublicDynamicActivity,"投诉成功",Toast.LENGTH_SHORT).show()
                       finish()
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed pickers are ignored.
        if(resultCode!=Activity.RESULT_OK)
            return
        when(requestCode){
            TakephotoUtils.REQUEST_CODE_CHOOSE->{
                // The selected paths are compressed first; setImageData only runs once all of them
                // have finished.
                val paths = data?.getStringArrayListExtra("extra_result_selection_path")
                yasuo(paths!!)
            }
        }
    }
    /**
     * Removes the empty slot, appends the new paths, then re-adds the slot only while the size is
     * below the cap of 9, or 3 in modes 2 and 3. For example, in mode 1 with [""] and two images
     * the list becomes [a, b, ""], and in mode 2 with three images it becomes [a, b, c] with no
     * slot.
     */
    @Synchronized fun setImageData( images:java.util.ArrayList<String> ){
        if(images.size>0){
            if(list?.contains("")!!)
                list?.remove("")

            list?.addAll(images)
            var num=9
            if(pagerType==2||pagerType==3)
                num=3
            if(list?.size!!<num)
                list?.add("")
            adapter?.notifyDataSetChanged()
        }
    }
    /**
     * Compresses each chosen image with Luban into the app's files directory, leaving files under
     * the ignoreBy threshold of 100 uncompressed, and collects the output paths. Callbacks arrive
     * one per file, so setImageData is called once, when the collected count equals the input
     * count.
     */
    fun yasuo(list:java.util.ArrayList<String>){//图片压缩

        var images=java.util.ArrayList<String>()

        Luban.with(this)
                .load(list)
                .ignoreBy(100)
                .setTargetDir(getFilesDir().absolutePath)
                .setCompressListener(object : OnCompressListener {
                    override fun onSuccess(file: File?) {
                        images.add(file?.absolutePath!!)
                        if(images.size==list.size)
                            setImageData(images)
                    }

                    override fun onStart() {

                    }

                    override fun onError(e: Throwable) {

                    }

                }).launch()


    }

    /**
     * Adds space pixels above every item except the first mSpanCount positions; with mSpanCount 3,
     * positions 0 to 2 get no top gap and position 3 onward does.
     */
    inner class SpaceItemDecoration(private val space:Int, val mSpanCount:Int): RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if(parent.getChildLayoutPosition(view)>=mSpanCount)
             outRect.top=space
        }

    }
}
