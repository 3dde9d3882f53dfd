/*
 * TitleView is a vertical title bar built from the toolbar layout, with a back image, a centre
 * title and a right-hand TextView that can show text, an icon or both. XML attributes set its
 * initial content, and setter methods change it later. Clicks go to an optional
 * OnTitleClickListener. With no listener, the back image finishes the host Activity.
 */
package com.zenbetix.friend.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenbetix.friend.R;

public class TitleView extends LinearLayout {

    //自定义标题点击接口
    public interface OnTitleClickListener{
        void onTitleLeftClick();
        void onTitleRightClick();
    }

    private TextView toolbar_title;
    private TextView toolbar_right_img;
    private ImageView toolbar_img_back;
    private OnTitleClickListener onTitleClickListener;

    public TitleView(Context context) {
        this(context, null);
    }

    /**
     * initView is called only here, after the three-argument constructor returns. The one-argument
     * constructor reaches it through this one.
     */
    public TitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initView(context, attrs);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    private void initView(Context context, AttributeSet attrs) {
        //确定TitleView子View的排列方式是线性的
        setOrientation(LinearLayout.VERTICAL);

        // The layout is attached to this view, so findViewById below searches the inflated
        // children.
        LayoutInflater.from(context).inflate(R.layout.toolbar, this, true);
        toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_right_img = findViewById(R.id.toolbar_right_img);
        toolbar_img_back = findViewById(R.id.toolbar_img_back);

        //获取了在layout中设置的属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.titleView);
        // getIndexCount counts only the attributes actually set in the layout, so unset ones keep
        // whatever the inflated layout defines.
        int count = typedArray.getIndexCount();
        for (int i = 0; i < count; i++) {
            int index = typedArray.getIndex(i);//属性索引
            // The case values are positions within R.styleable.titleView, not resource ids.
            switch (index){
                case 1://右侧文字
                    String right= typedArray.getString(index);
                    toolbar_right_img.setText(right);
                    break;
                case 2://中间标题
                    String title= typedArray.getString(index);
                    toolbar_title.setText(title);
                    break;
                case 0://右侧图片,右侧的图标实际上是TextView,所以作为复合图片设置
                    //得到一个图片对象
                    Drawable src=typedArray.getDrawable(index);
                    // setCompoundDrawables draws using the drawable's bounds, so without setting
                    // them to its intrinsic size the icon would not appear.
                    src.setBounds(0,0,src.getIntrinsicWidth(),src.getIntrinsicHeight());
                    toolbar_right_img.setCompoundDrawables(null,null,src,null);
                    break;
            }
        }
        // No reads from typedArray may follow this call.
        typedArray.recycle();
        toolbar_right_img.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onTitleClickListener!=null){
                    //发生点击事件时,进行回调
                    onTitleClickListener.onTitleRightClick();
                }
            }
        });

        toolbar_img_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onTitleClickListener!=null){
                    onTitleClickListener.onTitleLeftClick();
                }else {
                    //没有监听时,结束当前activity
                    Activity activity = (Activity)getContext();
                    activity.finish();
                }
            }
        });
    }

    //隐藏左侧返回键
    public void setLeftGone(){
        toolbar_img_back.setVisibility(GONE);
    }

    //隐藏右侧按钮
    public void setRightGone(){
        toolbar_right_img.setVisibility(GONE);
    }

    //设置标题
    public void setTitle(String title){
        toolbar_title.setText(title);
    }

    //设置右图片(传入drawable资源id)
    public void setRightImg(int id){
        // Takes a drawable resource id; the bounds step below is needed for the same reason as in
        // initView.
        Drawable d = getResources().getDrawable(id);
        d.setBounds(0,0,d.getIntrinsicWidth(),d.getIntrinsicHeight());
        toolbar_right_img.setCompoundDrawables(null,null,d,null);
    }

    //设置右文本
    public void setRightText(String text){
        toolbar_right_img.setText(text);
    }

    //设置标题点击监听
    public void setOnTitleClickListener(OnTitleClickListener onTitleClickListener){
        // Passing null brings back the default back action, finishing the Activity.
        this.onTitleClickListener=onTitleClickListener;
    }

}
