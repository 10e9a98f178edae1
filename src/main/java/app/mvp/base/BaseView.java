/*
 * Base view holding an inflated layout, an optional title bar and one lazily built loading dialog.
 * The constructor inflates the layout from getLayoutId and injects @ViewId fields, and
 * BasePresenter then calls initView to find the title bar. showAlert and hideAlert share the
 * single mLoading dialog, so the dialogId argument does not pick a dialog.
 */
package app.mvp.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.choice.ChoiceDialog;
import app.util.ViewInjector;

import com.fast.fastxs.weight.ToolbarLayout;

/**
 * MVC->View--处理显示问题
 */
public abstract class BaseView<MV extends BasePresenter> {

	private static final String TAG = "XsBaseViewRender";
	protected Context mContext;
	protected Dialog mLoading;
	protected View mRootView;
	protected ToolbarLayout mActionbar;
	public MV modelView;
	public BaseView(Context mContext){
		super();
		this.mContext = mContext;
		// getLayoutId runs inside this constructor, before subclass field initializers, so it must
		// not read subclass fields.
		this.mRootView = createView(mContext);
		// Injection needs mRootView to be set first. Injected subclass fields must have no
		// initializer, because it would run after this call and overwrite the injected view.
		ViewInjector.injectView(this);
	}

	@SuppressLint("InflateParams")
	private View createView(Context mContext) {
		return View.inflate(mContext, getLayoutId(), null);
	}
	public abstract int getLayoutId();

	public <T extends View> T findViewById(int id) {
		return mRootView.findViewById(id);
	}

	public  Context getContext(){
		return mContext;
	}
	/**
	 * 获取页面view
	 * @return View
	 */
	public View getRootView(){
		return mRootView;
	}

	/**
	 * 查找标题栏
	 */
	protected void initView() {
		mActionbar = mRootView.findViewWithTag("titleBar");
	}

	public void showLoad(String message){
		// The message is used only when the dialog is first built. Later calls show the existing
		// dialog with its first message.
		if(mLoading==null){
			getLoadingDialog(message).show();
		}else{
			mLoading.show();
		}
	}

	public void hideAlert(long dialogId){
		if(mLoading!=null)
			mLoading.dismiss();
	}

	public void showAlert(long dialogId ){
		showLoad(null);
	}




	public Dialog getLoadingDialog(String message){
		//自定义普通弹窗
		if(mLoading==null){
			final ChoiceDialog.Builder builder = new ChoiceDialog.Builder();
			builder.setCancelable(false);
			builder.setMessage(message);
			builder.setGravity(Gravity.CENTER);
			mLoading = builder.build(mContext);
		}
		return mLoading;
	}

	public boolean onBackPressed() {
		return false;
	}
	public void onResume() {
	}

	public void onPause() {

	}

	public void onDestroy() {

	}
	public void showToast(final int msgId) {
		mRootView.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, mContext.getText(msgId),Toast.LENGTH_SHORT).show();
			}
		});
	}

	public View setTitle(String title, int color, float size) {
		// Requires initView to have found a view tagged "titleBar".
		TextView tv = mActionbar.createTextView(title, color, size);
		mActionbar.addMiddleView(tv);
		return tv;

	}

}
