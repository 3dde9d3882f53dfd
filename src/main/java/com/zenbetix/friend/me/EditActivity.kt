/*
 * Shows and edits the signed-in user's profile: nickname, city, gender, signature and avatar. init
 * seeds the city and gender fields from the cached LoginInfo and wires the click handlers, then
 * initData fills the views. The gender dialog and the city picker write their choices back into
 * gender and city. A chosen photo is previewed at once and compressed in the background into
 * user_img. save checks nickname, city and gender, posts all fields as a multipart form, and on
 * success caches the returned LoginInfo as JSON, broadcasts "edit_information" and closes the
 * screen.
 */
package com.zenbetix.friend.me

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenbetix.friend.R
import com.zenbetix.friend.common.BaseActivity
import com.zenbetix.friend.common.CommonInfo
import com.zenbetix.friend.common.network.BaseObserver
import com.zenbetix.friend.common.network.NetWorkManager
import com.zenbetix.friend.entity.LoginInfo
import com.zenbetix.friend.me.model.AddressModel
import com.zenbetix.friend.util.ImageUtil
import com.zenbetix.friend.util.PublicUtil
import com.zenbetix.friend.util.TakephotoUtils
import com.zenbetix.friend.window.LoadDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

class EditActivity:BaseActivity(){
    /**
     * Holds the gender code, "0" or "1" once picked in initDialog; save refuses to submit while it
     * is empty.
     */
    var gender = ""
    private var iv_pic:ImageView?=null
    lateinit var tv_age:TextView
    lateinit var tv_city:TextView
    lateinit var et_nick:EditText
    lateinit var et_qianming:EditText
    lateinit var tv_count:TextView
    lateinit var tv_save:TextView
    /**
     * Read once in init; save uses only its user_id, while initData reads its own fresh copy from
     * PublicUtil.
     */
    private var loginInfo: LoginInfo?=null
    //City
    private var city = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * City and gender are copied from the cache before any view is bound, so an unchanged profile
     * passes save's checks without the user reopening the picker or the dialog.
     */
    fun init(){

        loginInfo = PublicUtil.getLoginInfo()
        if(!TextUtils.isEmpty(loginInfo?.city)){
            city = loginInfo?.city!!
        }
        if(!TextUtils.isEmpty(loginInfo?.gender)){
            gender = loginInfo?.gender!!
        }
        val fl_title: FrameLayout = findViewById(R.id.fl_title)
        val layoutParams:LinearLayout.LayoutParams = fl_title.layoutParams as LinearLayout.LayoutParams
        // Pushes the title bar down by the status bar height; the cast expects the bar's parent to
        // be a LinearLayout.
        layoutParams.topMargin = PublicUtil.getStatusBarHeight(this)
        fl_title.requestLayout()

        val ll_sex = findViewById<LinearLayout>(R.id.ll_sex)

        ll_sex.setOnClickListener {
            initDialog()
        }
        iv_pic = findViewById(R.id.iv_pic)

        if(iv_pic!=null){
            iv_pic!!.setOnClickListener {
                // The photo chooser is opened only when the permission callback reports success;
                // the chosen image comes back through onActivityResult.
                TakephotoUtils.getPermissions(this,object :TakephotoUtils.PermissionsListener{
                    override fun accept(success: Boolean) {
                        if(success){
                            TakephotoUtils.take(this@EditActivity,1)
                        }
                    }
                })
            }
        }


        tv_city = findViewById(R.id.tv_city)
        tv_age = findViewById(R.id.tv_age)
        et_nick = findViewById(R.id.et_nick)
        et_qianming = findViewById(R.id.et_qianming)
        tv_save = findViewById(R.id.tv_save)

        tv_city.setOnClickListener {
            selectCity()
        }

        tv_save.setOnClickListener {
            save()
        }

        tv_count = findViewById(R.id.tv_count)
        // Shows the signature length against 500, e.g. "hello" gives "5/500" and an empty field
        // gives "0/500".
        et_qianming.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                if(TextUtils.isEmpty(s.toString())){
                    tv_count.text = "0/500"
                }else{
                    val len = s.toString().length
                    tv_count.text = "${len}/500"
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // Runs after the watcher is attached, so setText on the signature also fills in the
        // counter.
        initData()
    }

    /**
     * Checks run in order nickname, city, gender; the first empty one shows a toast and returns
     * before the loading dialog appears.
     */
    private fun save(){
        val nickName = et_nick.text.toString().trim()
        if(TextUtils.isEmpty(nickName)){
            Toast.makeText(this,"请输入昵称",Toast.LENGTH_SHORT).show()
            return
        }
        if(TextUtils.isEmpty(city)){
            Toast.makeText(this,"请选择城市",Toast.LENGTH_SHORT).show()
            return
        }
        if(TextUtils.isEmpty(gender)){
            Toast.makeText(this,"请选择性别",Toast.LENGTH_SHORT).show()
            return
        }

        val loadDialog = LoadDialog(this@EditActivity)
        loadDialog.show()

        val mBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        mBuilder.addFormDataPart("user_id",loginInfo?.user_id)
        mBuilder.addFormDataPart("city",city)
        mBuilder.addFormDataPart("user_name",nickName)
        mBuilder.addFormDataPart("gender",gender)
        mBuilder.addFormDataPart("signature",et_qianming.text.toString())
        // The avatar part is added only after a compression has finished and set user_img, so a
        // profile saved before that is sent without an image.
        if(!TextUtils.isEmpty(user_img)){
            val file = File(user_img)
            val fileBody = RequestBody.create(MediaType.parse("image/*"),file)
            mBuilder.addFormDataPart("uploadFile",file.name,fileBody)
        }


        // The request runs on the IO scheduler and its callbacks on the main thread, which is
        // where the dialog and toasts must be touched.
        NetWorkManager.getInstance().httpService.updateUserInformation(mBuilder.build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object:BaseObserver<LoginInfo>(){
                override fun onSuccess(result: CommonInfo<LoginInfo>, data: LoginInfo?) {
                    // The server's returned user replaces the cached login JSON, and the broadcast
                    // tells listening screens to reload it.
                    PublicUtil.saveString("loginInfo",Gson().toJson(data))
                    loadDialog.dismiss()
                    val intent = Intent("edit_information")
                    sendBroadcast(intent)

                    this@EditActivity.finish()
                }

                // On failure the screen stays open with its edits, so the user can retry.
                override fun onFail(data: LoginInfo?, errCode: Int, errorMsg: String) {
                    loadDialog.dismiss()
                    Toast.makeText(this@EditActivity,errorMsg,Toast.LENGTH_SHORT).show()
                }


            })


    }

    /**
     * A gender of "0" shows 男, any other non-empty value shows 女, and an empty one leaves the
     * label blank.
     */
    private fun initData(){
        val loginInfo = PublicUtil.getLoginInfo()
        tv_city.text = loginInfo?.city
        et_nick.setText(loginInfo?.user_name)
        if(TextUtils.isEmpty(loginInfo?.gender)){
            tv_age.text = ""
        }else{
            if(loginInfo?.gender == "0"){
                tv_age.text = "男"
            }else{
                tv_age.text = "女"
            }
        }

        // A null avatar path becomes an empty string so the non-null call below can go ahead.
        if(loginInfo?.user_img == null){
            loginInfo?.user_img = ""
        }
        ImageUtil.setImageUser(iv_pic!!,loginInfo?.user_img!!)
        et_qianming.setText(loginInfo?.signature)
    }

    /**
     * Builds a bottom-anchored, full-width sheet; width and gravity are set after show(), and the
     * inflated view replaces the dialog's content.
     */
    fun initDialog(){
        hideKeyboard(tv_city)
        val alertDialog = AlertDialog.Builder(this,R.style.dialog).create()
        alertDialog.show()
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.window?.setGravity(Gravity.BOTTOM)
        alertDialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_sex,null)
        alertDialog.setContentView(view)
        val tv_nan = view.findViewById<TextView>(R.id.tv_nan)
        val tv_nv = view.findViewById<TextView>(R.id.tv_nv)
        // Each option sets both the code that save sends and the label the user sees.
        tv_nan.setOnClickListener {
            gender = "0"
            tv_age.text = "男"
            alertDialog.dismiss()
        }

        tv_nv.setOnClickListener {
            gender = "1"
            tv_age.text = "女"
            alertDialog.dismiss()
        }
    }

    /**
     * Parses the address asset on each call and builds a two-level picker: provinces in the first
     * column and, at the same index in list, that province's cities in the second.
     */
    fun selectCity(){
        hideKeyboard(tv_city)
        val jsData: String =
            loadFromAssets("china_address.json")

        val model: List<AddressModel> = Gson().fromJson(
           jsData,
            object : TypeToken<List<AddressModel>>() {}.type
        )

        val list = ArrayList<List<AddressModel>>()
        for(i in 0 until model.size){
            list.add(model[i].cityList)
        }

        // The local city shadows the field; the lambda's this is the activity, so the last line
        // below updates the field that save checks.
        val pvOptions = OptionsPickerBuilder(this,OnOptionsSelectListener{optionsPosition1: Int, optionsPosition2: Int, optionsPosition3: Int, v ->
            var city = ""
            // Takes the city at the second column's position; if the province has no cities, the
            // province name is used. For example, province index 2 with an empty cityList sets
            // model[2].name.
            if(list.size > optionsPosition1){
                if(list[optionsPosition1].isNotEmpty()){
                    city = list[optionsPosition1][optionsPosition2].name
                }
            }

            if(TextUtils.isEmpty(city)){
                city = model[optionsPosition1].name
            }
            tv_city.text = city
            this.city = city

        })
        .setOptionsSelectChangeListener(OnOptionsSelectChangeListener { _, _, _ -> })
        .setSubmitText("确定")
        .setCancelText("取消")
        .setTitleText("城市地区")
        .setTitleColor(Color.parseColor("#0F1826"))
        .setSubmitColor(Color.parseColor("#36C2BC"))
        .setCancelColor(Color.parseColor("#999999"))
        .setTitleBgColor(Color.parseColor("#ffffff"))
        .setBgColor(Color.WHITE)
        .isCenterLabel(false)
        .setCyclic(false, false, false)
        .setSelectOptions(1, 1, 1)
        .setOutSideCancelable(true)
        .isDialog(false)
        .isRestoreItem(true)
        .setDecorView(window.decorView as ViewGroup)
        .setLayoutRes(R.layout.city_item,null)
        .build<AddressModel>()

        // Column one shows the provinces in model and column two the matching city lists.
        pvOptions.setPicker(model,list)
        pvOptions.show()
    }


    /**
     * Hides the soft keyboard for the window that holds the given view, so it does not cover the
     * dialog or picker.
     */
    fun hideKeyboard(view: View){
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if(inputMethodManager!=null){
            inputMethodManager.hideSoftInputFromWindow(view.windowToken,0)
        }
    }

    /**
     * Lines are joined without line breaks, which keeps JSON intact. An IOException yields an
     * empty string.
     */
    private fun loadFromAssets(path: String): String{
        val builder = StringBuilder()
        try {
            BufferedReader(InputStreamReader(assets.open(path))).use {reader ->
                var line: String?
                while (true){
                    line = reader.readLine()
                    if(line == null){
                        break
                    }
                    builder.append(line)
                }
            }
        }catch (e: IOException){
            return ""
        }
        return builder.toString()
    }

    /**
     * Path of the compressed avatar. It is set asynchronously by yasuo's callback and read by
     * save.
     */
    private var user_img = ""
    /**
     * Acts only on a RESULT_OK answer to the chooser's request code. The first selected path is
     * previewed right away and then handed to yasuo for compression.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode!= Activity.RESULT_OK)return
        if(requestCode == TakephotoUtils.REQUEST_CODE_CHOOSE){
            val result:MutableList<String>? = data?.getStringArrayListExtra(
                "extra_result_selection_path")
            val imageView = iv_pic
            if(imageView!=null&&result!=null){
                result[0]?.let{
                    ImageUtil.setImage(imageView,it)
                }
            }
            yasuo(result!![0])
        }
    }

    /**
     * Compresses the image with Luban into the app's private files directory; ignoreBy(100) leaves
     * files under 100 KB uncompressed. If compression fails, the error is dropped and user_img
     * keeps its previous value.
     */
    fun yasuo(img:String){
        Luban.with(this).load(img)
            .ignoreBy(100)
            .setTargetDir(this.filesDir.absolutePath)
            .setCompressListener(object :OnCompressListener{
                override fun onSuccess(file: File?) {
                    user_img = file!!.absolutePath
                }

                override fun onStart() {
                }

                override fun onError(e: Throwable) {
                }

            }).launch()
    }

    override fun layoutId(): Int {
        return R.layout.activity_edit
    }
}
