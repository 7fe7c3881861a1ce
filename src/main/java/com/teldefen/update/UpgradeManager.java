/*
 * Checks a channel-specific server for a newer build of this app, downloads it and offers to
 * install it. The constructor picks a writable update directory and builds the server base path.
 * checkForUpdate then fetches the update XML, and parseUpdateXml stores the first matching entry's
 * URLs, checksum, description and updateStatus in fields. startDownload later fetches the package
 * from those fields and broadcasts when it is ready; showPendingDialog then shows a confirm or
 * description dialog whose OK button verifies the MD5 and launches the installer. Several paths
 * and URLs are static, so all instances share them.
 */
package com.teldefen.update;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.teldefen.greatmaster.R;
import com.teldefen.project_func.util.CleanConfig;
import com.teldefen.project_func.util.Logger;
import com.teldefen.project_func.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

@SuppressLint({ "HandlerLeak", "SdCardPath" })
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UpgradeManager {

	public String logTag = "Upgrade";
	// 缺省的升级服务器地址
	private static String firstServerUrl = null;
	// Takes firstServerUrl's value at class initialisation; later changes to firstServerUrl reach
	// this field only through the assignments in checkForUpdate.
	public static String serverUrl = firstServerUrl;
	// 缺省的备份升级服务器地址
	private static String secondServerUrl = null;
	public static String secondaryServerUrl = secondServerUrl;
	// 定义下载的升级文件名,跟服务端升级文件设置相同
	public static String updateXmlFileName = "apk_update.xml";
	// 升级文件下载到本地的命名
	public static String apkFileName = CleanConfig.cleanUpApkName;
	// 升级文件下载地址
	public static String apkUrl = null;
	public static String apkBackupUrl = null;
	// 升级文件的存储路径
	public static String updateDir = "";
	public static String updateDirSlash = "";
	public static String updateDirString = "";
	// 上下文
	public Context context;
	public String packageName = null;

	// 升级提示弹框
	public ConfirmDialog forceDialog;
	public DescriptionDialog detailDialog;
	// 下载器
	public Downloader downloader;
	// 服务端是否有更新
	public boolean hasUpdate = false;
	// apk升级包是否已经下载完成
	public boolean readyToInstall = false;
	// 5 means prompt with the confirm dialog and 6 with the description dialog; parseUpdateXml
	// sets 1 after a silent download and install, and startDownload passes the value on to the
	// downloader.
	public int updateStatus = 0;
	// 是否弹出提示
	private boolean showToasts = false;

	private String upgradeServerUrl = "";

	private int screenWidth;
	private int screenHeight;
	
	public UpgradeManager(Context context) {
		this.context = context;
		packageName = context.getPackageName();

		// The resulting directory is <external storage>/<package>/up when external storage is
		// mounted, otherwise <internal files dir>/up; updateDirSlash is the same path with a
		// trailing slash and is what file names are appended to.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			CleanConfig.lastPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			updateDir = CleanConfig.lastPath + "/" + packageName;
			if (!new File(updateDir).exists()) {
				new File(updateDir).mkdirs();
			}
		} else {
			updateDir = context.getFilesDir().getAbsolutePath();
		}
		updateDir = updateDir + "/" + "up";
		if (!new File(updateDir).exists()) {
			new File(updateDir).mkdirs();
		}
		updateDirSlash = updateDir + "/";
		updateDirString = "" + updateDir;
		
		screenWidth = CleanConfig.screenWidth;
		screenHeight = CleanConfig.screenHeight;
		
		buildUpgradeServerUrl();

		Logger.logVerbose("info", "Upgrade UPGRADE_SERVER:" + upgradeServerUrl);
		File dir = new File(updateDir);
		if (!dir.exists())
			dir.mkdirs();
		// If the directory still cannot be created, the cache folder inside the app's data
		// directory is used instead, without the up subfolder.
		if (!dir.exists()) {
			updateDir = "/data/data/" + context.getPackageName() + "/cache";
			updateDirSlash = updateDir + "/";
			updateDirString = "" + updateDir;
		}
		downloader = new Downloader(context);
	}

	// 升级入口
	public void checkForUpdate() {
		readyToInstall = false;
			// Primary and backup server fields are both set to the same channel URL, and only
			// serverUrl is used to fetch the XML, so the request goes to that base path followed
			// by apk_update.xml.
			firstServerUrl = upgradeServerUrl;
			secondServerUrl = upgradeServerUrl;
			serverUrl = firstServerUrl;
			secondaryServerUrl = secondServerUrl;
		
		downloadXml(serverUrl, updateXmlFileName);
	}
	
	public void buildUpgradeServerUrl(){
		// The channel name from StringUtils.getApkChannel becomes the last path segment, so each
		// distribution channel reads its own update list.
		upgradeServerUrl = "https://www.updates.example/CleanGreatMaster/"
				+ StringUtils.getApkChannel(context) + "/";
		Logger.logVerbose("info", "Upgrade onUpgrade 114 mUpgrageServer:" + upgradeServerUrl);
	}
	
	
	public void showPendingDialog(){
		
		// Nothing is shown unless startDownload has marked the package ready and the file named by
		// apkFileName exists in the update directory.
		if(new File(updateDirSlash + apkFileName).exists() && readyToInstall){
			if(updateStatus == 5){
				showForceDialog();
			}else if(updateStatus == 6){
				showDetailDialog();
			}
		}
	}
	private void showForceDialog(){
			forceDialog = new ConfirmDialog(context, R.style.window, screenWidth, screenHeight);
			if (!forceDialog.isShowing()) {
				forceDialog.show();
				LinearLayout centerlayout = forceDialog.findViewById(R.id.pwdCenterLayout);
				// Sizes are scaled from a 1280x720 layout: the centre panel is
				// screenHeight*212/720 high, for example 212 px on a 720-pixel-high screen and 318
				// on a 1080-pixel one; button widths use screenWidth*170/1280 the same way.
				LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, (screenHeight * 212) / 720);
				centerlayout.setLayoutParams(layoutParams);
				centerlayout.setGravity(Gravity.CENTER);
				TextView textView = forceDialog.findViewById(R.id.passwordName);
				LayoutParams edit_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				edit_params.setMargins(0, (screenHeight * 13) / 1280, 0, 0);
				
				textView.setLayoutParams(edit_params);
				 
				LinearLayout layout = forceDialog.findViewById(R.id.btn_layout);
				LayoutParams layoutParams2 = new LayoutParams(LayoutParams.FILL_PARENT, (screenHeight * 48) / 720);
				layout.setLayoutParams(layoutParams2);
				
				Button confirmButton = forceDialog.findViewById(R.id.ok);
				LayoutParams layoutParams3 = new LayoutParams((screenWidth * 170) / 1280, (screenHeight * 48) / 720);
				layoutParams3.setMargins(0, 0, (screenHeight * 79) / 1280, 0);
				confirmButton.setLayoutParams(layoutParams3);
				
				Button cancelButton = forceDialog.findViewById(R.id.cancel);
				LayoutParams layoutParams4 = new LayoutParams((screenWidth * 170) / 1280, (screenHeight * 48) / 720);
				cancelButton.setLayoutParams(layoutParams4);
				
				
				confirmButton.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						forceDialog.dismiss();
						// Dismisses first and then checks the file's MD5 before starting the
						// installer; cancelling only closes the dialog and leaves readyToInstall
						// set, so showPendingDialog can show it again.
						verifyAndInstall();
					}
				});
				cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						forceDialog.dismiss();
					}
				});
			}
	}
	
	private void showDetailDialog(){
				detailDialog = new DescriptionDialog(context, R.style.window, screenWidth, screenHeight);
				if (!detailDialog.isShowing()) {
					detailDialog.show();
					
					LinearLayout centerlayout = detailDialog.findViewById(R.id.pwdCenterLayout);
					LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, (screenHeight * 365) / 720);
					centerlayout.setLayoutParams(layoutParams);
					
					TextView textView = detailDialog.findViewById(R.id.passwordName);
					LayoutParams edit_params = new LayoutParams(LayoutParams.WRAP_CONTENT, (screenHeight * 90) / 720);
					edit_params.gravity=Gravity.CENTER;
					textView.setLayoutParams(edit_params);
					
					TextView textView1 = detailDialog.findViewById(R.id.updateDes);
					LayoutParams edit_params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					edit_params1.setMargins((screenWidth * 42) / 1280, (screenHeight * 22) / 720, 0, 0);
					textView1.setLayoutParams(edit_params1);
					
					TextView textView2 = detailDialog.findViewById(R.id.updateDes1);
					LayoutParams edit_params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					edit_params2.setMargins((screenWidth * 82) / 1280, (screenHeight * 15) / 720, (screenWidth * 82) / 1280, 0);
					textView2.setLayoutParams(edit_params2);
					
					// The split reads the updateDescription field, because the local of the same
					// name is declared only on the next line; each |-separated segment becomes its
					// own line.
					String[] des = updateDescription.split("\\|");
					String updateDescription = "";
					for(int i = 0; i < des.length; i++){
						// Empty and single-space segments are dropped: "Fix A||Fix B" gives "Fix
						// A\nFix B", but when the last segment is blank, as in "A|B| ", the text
						// keeps a trailing newline after B.
						if(des[i]!=null && !des[i].equals("") && !des[i].equals(" ") && des[i].length() > 0){
							if(i==(des.length-1))
								updateDescription += des[i];
							else
								updateDescription += des[i] + "\n";
						}
					}
					textView2.setText(updateDescription);

					LinearLayout layout = detailDialog.findViewById(R.id.btn_layout);
					LayoutParams layoutParams2 = new LayoutParams(LayoutParams.FILL_PARENT, (screenHeight * 48) / 720);
					layout.setLayoutParams(layoutParams2);
					
					Button confirmButton = detailDialog.findViewById(R.id.ok);
					LayoutParams layoutParams3 = new LayoutParams((screenWidth * 170) / 1280, (screenHeight * 48) / 720);
					layoutParams3.setMargins(0, 0, (screenHeight * 79) / 1280, 0);
					confirmButton.setLayoutParams(layoutParams3);
					
					Button cancelButton = detailDialog.findViewById(R.id.cancel);
					LayoutParams layoutParams4 = new LayoutParams((screenWidth * 170) / 1280, (screenHeight * 48) / 720);
					cancelButton.setLayoutParams(layoutParams4);
					confirmButton.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							detailDialog.dismiss();
							verifyAndInstall();
						}
					});
					cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							detailDialog.dismiss();
						}
					});
				}
	}


	// Created without a Looper argument, so it binds to the looper of the thread that constructs
	// UpgradeManager; messages 0 to 4 show a toast only when showToasts is true, and 5 and 6 open
	// the same dialogs as showPendingDialog.
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) { // 无升级
				// 暂无更新
				if (showToasts)
					Toast.makeText(context, context.getResources().getString(R.string.no_upgrade), Toast.LENGTH_LONG).show();
			}else if(msg.what == 1) {
				// 硬件错误
				if (showToasts)
					Toast.makeText(context, context.getResources().getString(R.string.hardware_error), Toast.LENGTH_LONG).show();
			}else if(msg.what == 2) {
				// 软件错误
				if (showToasts)
					Toast.makeText(context, context.getResources().getString(R.string.software_error), Toast.LENGTH_LONG).show();
			}else if(msg.what == 3) {
				// 版本错误
				if (showToasts)
					Toast.makeText(context, context.getResources().getString(R.string.version_error), Toast.LENGTH_LONG).show();
			}else if(msg.what == 4) {
				// 没有升级包更新信息
				if (showToasts)
					Toast.makeText(context, context.getResources().getString(R.string.updateinfo_error), Toast.LENGTH_LONG).show();
			}else if(msg.what == 5){//force dialog
				showForceDialog();
			}else if(msg.what == 6){//description dialog
				showDetailDialog();
			}else if(msg.what ==  7){
			}
		}
	};
	
	// Message 2 shows a low-space toast; verifyAndInstall posts 1 here when the checksum does not
	// match.
	private Handler storageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
			}else if(msg.what == 1){
			}else if(msg.what == 2){
				Toast.makeText(context, R.string.lack_of_space, Toast.LENGTH_LONG).show();
			}
			
		}
	};

	private boolean hasNewVersion = false;
	private ArrayList<UpgradeInfo> updateInfos = null;
	private String apkMd5 = "";
	private String updateDescription = "";

	// 下载升级的xml文件
	private void downloadXml(String serverUrl, String xmlFileName) {
		try {
			Log.e("info", "Upgrade downloadXML1 url::" + serverUrl + xmlFileName);
			// A null stream from HttpStreamLoader is answered with message 7 instead of parsing;
			// exceptions are logged and otherwise dropped.
			InputStream xml = HttpStreamLoader.openStream(serverUrl + xmlFileName);
			if (null != xml)
				parseUpdateXml(xml);
			else
			{
				messageHandler.sendEmptyMessage(7);
			}
				
		} catch (Exception e) {
			Logger.logVerbose(logTag, "-----------------downloadXML Exception:"+e.toString());
			e.printStackTrace();
		}
	}

	public boolean isUpgradeDialogShowing(){
		if((forceDialog!=null && forceDialog.isShowing()) || (detailDialog!=null && detailDialog.isShowing()))
			return true;
		
		return false;
	}
	// 解析XML文档
	public void parseUpdateXml(InputStream xml) {
		Logger.logVerbose("info", "Upgrade parserXml");
		updateInfos = UpdateListParser.parseUpdateList(xml);

		// Entries are checked in order, and any whose customer or hardware fields do not match are
		// skipped. Versions are underscore-separated: hardware "M_P" must equal BuildInfo.model
		// and productCode, and software "V_S_15" must match version and subCode, with 15 compared
		// against the installed versionCode.
		if (updateInfos.size() > 0) {
			hasNewVersion = false;
			for (int i = 0; i < updateInfos.size(); i++) {
				UpgradeInfo updateInfoTemp = updateInfos.get(i);
				String customer = updateInfoTemp.getCustomerInfo();//客户信息
				String[] hwVersionArray = updateInfoTemp.getHardwareVersion().split("_");//硬件信息
				String[] swVersionArray = updateInfoTemp.getSoftwareVersion().split("_");//软件版本信息
				int updatemode = updateInfoTemp.getForce();
				int updateType = updateInfoTemp.getMode();//升级类型
				String restrictedVersion = updateInfoTemp.getFixedVersion();//限定版本
				if(customer.equals(BuildInfo.vendor) && hwVersionArray[0].equals(BuildInfo.model) && hwVersionArray[1].equals(BuildInfo.productCode)){
					// Mode 0 entries apply to every device whose software version prefix matches;
					// mode 1 entries also require the fixed version to equal BuildInfo.revision.
					if(updateType == 0){
						if(swVersionArray[0].equals(BuildInfo.version) && swVersionArray[1].equals(BuildInfo.subCode)){
							int currentVersion = getCurrentVersionCode();
							// An entry qualifies when its build number is strictly greater than
							// the installed one and at least one of its two URLs answers a HEAD
							// request with 200; with versionCode 12, "15" qualifies and "12" does
							// not.
							if (Integer.parseInt(swVersionArray[2]) > currentVersion && (isUrlReachable(updateInfoTemp.getUrl()) || isUrlReachable(updateInfoTemp.getBackupUrl()))) {
								apkMd5 = updateInfoTemp.getMd5();
								apkFileName = updateInfoTemp.getName();
								apkUrl = updateInfoTemp.getUrl();
								apkBackupUrl = updateInfoTemp.getBackupUrl();
								// FORCE 0 prompts the user: a non-blank description selects status
								// 6 and the description dialog, otherwise status 5 and the confirm
								// dialog. break stops at the first such entry, so its URLs and
								// checksum are the ones kept.
								if(updatemode == 0){
									if(updateInfoTemp.getDescription() != null && !updateInfoTemp.getDescription().equals("") && !updateInfoTemp.getDescription().equals(" ") && updateInfoTemp.getDescription().length()!=0){
										updateDescription = updateInfoTemp.getDescription();
										hasNewVersion = true;
										hasUpdate = true;
										updateStatus = 6;
										break;
									}else{
										hasNewVersion = true;
										hasUpdate = true;
										updateStatus = 5;
										break;
									}
								}else{//静默更新
									// Any non-zero FORCE downloads and installs without prompting.
									// The loop does not break here, so later entries are still
									// examined and can overwrite apkUrl, apkMd5 and apkFileName,
									// and since hasNewVersion stays false, message 7 is still
									// posted.
									hasUpdate = false;
									Logger.logVerbose("info", "Upgrade parserXml Force = 1");
									if(downloader.download(apkUrl, apkBackupUrl, apkFileName, apkMd5, 1)){
										verifyAndInstall();
										updateStatus = 1;
									}
								}
							}
						}else{
							continue;//软件版本不正确，忽略掉
						}
					}else if(updateType == 1){
						if(restrictedVersion.equals(BuildInfo.revision)){
							if(updatemode == 0){
								if(swVersionArray[0].equals(BuildInfo.version) && swVersionArray[1].equals(BuildInfo.subCode)){
									int currentVersion = getCurrentVersionCode();
									if (Integer.parseInt(swVersionArray[2]) > currentVersion && (isUrlReachable(updateInfoTemp.getUrl()) || isUrlReachable(updateInfoTemp.getBackupUrl()))) {
										apkMd5 = updateInfoTemp.getMd5();
										apkFileName = updateInfoTemp.getName();
										apkUrl = updateInfoTemp.getUrl();
										apkBackupUrl = updateInfoTemp.getBackupUrl();
										if(updateInfoTemp.getDescription() != null && !updateInfoTemp.getDescription().equals("") && !updateInfoTemp.getDescription().equals(" ") && updateInfoTemp.getDescription().length()!=0){
											updateDescription = updateInfoTemp.getDescription();
											hasNewVersion = true;
											hasUpdate = true;
											updateStatus = 6;
											break;
										}else{
											hasNewVersion = true;
											hasUpdate = true;
											updateStatus = 5;
											break;
										}
									}
								}else{
									continue;//软件版本不正确，忽略掉
								}
							}else{
								// For mode 1 with non-zero FORCE no build number comparison is
								// made: a reachable URL alone is enough, and the user is prompted
								// just as with FORCE 0.
								if (isUrlReachable(updateInfoTemp.getUrl()) || isUrlReachable(updateInfoTemp.getBackupUrl())) {
									apkMd5 = updateInfoTemp.getMd5();
									apkFileName = updateInfoTemp.getName();
									apkUrl = updateInfoTemp.getUrl();
									apkBackupUrl = updateInfoTemp.getBackupUrl();
									if(updateInfoTemp.getDescription() != null && !updateInfoTemp.getDescription().equals("") && !updateInfoTemp.getDescription().equals(" ") && updateInfoTemp.getDescription().length()!=0){
										updateDescription = updateInfoTemp.getDescription();
										hasNewVersion = true;
										hasUpdate = true;
										updateStatus = 6;
										break;
									}else{
										hasNewVersion = true;
										hasUpdate = true;
										updateStatus = 5;
										break;
									}
								}
							}
						}else{
							continue;
						}
					}
				}else{
					continue;//软件信息不正确，忽略掉
				}
			}
			// Message 7 is posted whenever no entry led to a prompt, and also when the list is
			// empty.
			if(!hasNewVersion)
				messageHandler.sendEmptyMessage(7);
		}else{
			messageHandler.sendEmptyMessage(7);
		}
	}

	public void startDownload(){
		if (hasUpdate) {
			// Acts only after parseUpdateXml has set hasUpdate, and uses the URLs, checksum, file
			// name and status stored there; on success it marks the package ready and broadcasts
			// com.show.update.
			if(downloader.download(apkUrl, apkBackupUrl, apkFileName, apkMd5, updateStatus) && context!=null){
				readyToInstall = true;
				sendUpgradeBroadcast("com.show.update");
			}else{//下载失败
				messageHandler.sendEmptyMessage(7);
			}
		}
	}
	private boolean isUrlReachable(String str) {
		boolean flag = false;
		try {
			URL mUrl = new URL(str);
			HttpURLConnection con = (HttpURLConnection) mUrl.openConnection();
			// HEAD fetches only the status line and headers; only status 200 counts, and any other
			// status or an exception, including a malformed URL, gives false.
			con.setRequestMethod("HEAD");
			Logger.logVerbose("info", "Upgrade mUrl="+str+"     flag="+(con.getResponseCode() == 200));
			if (con.getResponseCode() == 200)
				flag = true;
			con.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return flag;
	}

	
	public int getCurrentVersionCode() {
		int versionCode = 0;
		try {
			// Returns 0 if the package lookup fails, so any positive server build number then
			// counts as newer.
			versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return versionCode;
	}

	private void verifyAndInstall(){
		// Re-checks the MD5 of the downloaded file right before installing, so a file changed or
		// damaged after download is not handed to the installer.
		if(Md5Util.verifyMd5(apkMd5, updateDirSlash + apkFileName)){
			installApk();
		}else{
			storageHandler.sendEmptyMessage(1);
		}
	}
	private void installApk() {
		String path = updateDirSlash + apkFileName;
		Intent intentInstall = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity; the file
		// goes as a file Uri with the package-archive MIME type so the system installer handles
		// it.
		intentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentInstall.setAction("android.intent.action.VIEW");
		intentInstall.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		context.startActivity(intentInstall);
	}
	
	//发送广播
	public void sendUpgradeBroadcast(String str){
		
		Intent intent = new Intent(str);
		context.sendBroadcast(intent);
	}
}
