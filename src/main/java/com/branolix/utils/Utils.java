/*
 * Static helpers for an Android app. They cover the server address and other stored settings,
 * password encryption, cache files, number formatting, locale switching, toasts and density
 * conversion. encryptPWD reads a key from the settings file: when one is stored it parses it with
 * decodePublicKeyFromXml and calls encryptRSA, otherwise it calls encryptDES. formatPoint parses
 * through stringToFloat and groups digits through addComma. getLocaleByLanguage filters codes
 * through getValidLanguage, and updateResources applies the result. showToast hands its text to
 * the main looper and then to ToastUtil's single shared Toast. Shared state is the
 * Constants.SHARE_NAME_GAIA_SETTING preferences file, the default preferences, ToastUtil's static
 * fields and the GaiaApplication context.
 */
package com.branolix.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.gson.Gson;
import com.branolix.starter.GaiaApplication;
import com.branolix.starter.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Utils {
	/**
	 * Logger passed to Log.I by stringToInteger and stringToFloat; it tags entries with "Utils".
	 */
	private static final Log.ILogger logger = new Log.ILogger() {

		@Override
		public int logLevel() {
			return Log.L_A;
		}

		@Override
		public String tag() {
			return "Utils";
		}
	};

	/*
	 * for log use. transfered the object to string
	 */
	public static String logObject(Object ojb) {
		StringBuffer temStr = new StringBuffer();
		// getFields returns only public fields, inherited ones included; a null argument throws
		// here, before the try block.
		Field[] fs = ojb.getClass().getFields();
		try {
			for (int i = 0; i < fs.length; i++) {
				temStr.append((fs[i].getName() + ": " + fs[i].get(ojb) + "\n"));
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temStr.toString();
	}

	public static String timeFormat(int time) {
		SimpleDateFormat format = new SimpleDateFormat();
		format.applyPattern("");
		String getTimes = null;
		try {
			Date dt = format.parse(time + "");
			format.applyPattern("yyyy/MM/dd");
			getTimes = format.format(dt);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return getTimes;
	}

	/**
	 * Throws NullPointerException when context is null or no server address has been stored, so
	 * callers such as getFullWebImagePath never build on a blank base.
	 */
	public static String getUrl(Context context) {
		if (context == null) {
			throw new NullPointerException("context is null!");
		}
		String serverAddress = "";

		SharedPreferences pre = context.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, Context.MODE_PRIVATE);
		if (pre != null){
			serverAddress = pre.getString(Constants.KEY_SHARE_SERVER_ADDRESS, "");
		}

		if(TextUtils.isEmpty(serverAddress)){
			throw new NullPointerException("");
		}

		return serverAddress;
	}

	/**
	 * Builds but does not show the dialog; its single OK button only dismisses it.
	 */
	public static Dialog createDialog(Context context, int messageId) {
		if (context == null) {
			throw new NullPointerException("context is null!");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(messageId);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	/**
	 * Pairs with decrypt, and both derive the DES key from keyStr's bytes. DESKeySpec uses the
	 * first 8 bytes and throws InvalidKeyException if there are fewer. Base64 DEFAULT output may
	 * contain line breaks, which decrypt's DEFAULT decode accepts.
	 */
	public static String encrypt(String content, String keyStr) throws Exception {
		byte[] byteFina = encrypt(content.getBytes(), keyStr.getBytes());
		return Base64.encodeToString(byteFina, Base64.DEFAULT);
	}

	private static final String DES = "DES";

	private static byte[] encrypt(byte[] src, byte[] key) throws Exception {
		SecureRandom sr = new SecureRandom();

		DESKeySpec dks = new DESKeySpec(key);

		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES);
		SecretKey secretKey = keyFactory.generateSecret(dks);

		Cipher cipher = Cipher.getInstance(DES);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, sr);

		return cipher.doFinal(src);
	}

	public static String decrypt(String content, String keyStr) throws IOException, Exception {
		// Null content returns null at once; a null key still throws at getBytes.
		if (content == null) return null;
		byte[] src = Base64.decode(content, Base64.DEFAULT);

		byte[] byteFina = decrypt(src, keyStr.getBytes());

		// new String uses the platform default charset, the same one getBytes used in encrypt on
		// the same device.
		return new String(byteFina);
	}

	private static byte[] decrypt(byte[] src, byte[] key) throws Exception {
		SecureRandom sr = new SecureRandom();

		DESKeySpec dks = new DESKeySpec(key);

		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES);
		SecretKey secretKey = keyFactory.generateSecret(dks);

		Cipher cipher = Cipher.getInstance(DES);
		cipher.init(Cipher.DECRYPT_MODE, secretKey, sr);

		return cipher.doFinal(src);
	}

	public static PublicKey decodePublicKeyFromXml(String publicKeyXML) {
		// CR and LF are stripped first so the tag searches run on a single-line string.
		publicKeyXML = publicKeyXML.replaceAll("\r", "");
		publicKeyXML = publicKeyXML.replaceAll("\n", "");

		// The value starts at the opening tag's index plus its 9 characters, so a tag at index 10
		// puts the value at 19; it ends at the closing tag's index.
		String modulusStr = TextUtils.substring(publicKeyXML, TextUtils.indexOf(publicKeyXML, "<Modulus>") + "<Modulus>".length(),
								TextUtils.indexOf(publicKeyXML, "</Modulus>"));
		// Signum 1 reads the decoded bytes as an unsigned big-endian number, so a set high bit
		// does not make the modulus negative.
		BigInteger modulus = new BigInteger(1, Base64.decode(modulusStr, Base64.DEFAULT));

		String exponentStr = TextUtils.substring(publicKeyXML, TextUtils.indexOf(publicKeyXML, "<Exponent>") +
						"<Exponent>".length(), TextUtils.indexOf(publicKeyXML, "</Exponent>"));
		BigInteger exponent = new BigInteger(1, Base64.decode(exponentStr, Base64.DEFAULT));

		RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, exponent);
		// Any failure in the key factory is swallowed and the method returns null.
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(publicKeySpec);
		} catch (Exception e) { }

		return null;
	}

	/**
	 * The stored key is Base64 of an XML RSA key. When it is present the password goes through
	 * encryptRSA, otherwise through encryptDES.
	 */
	public static String encryptPWD(String PWD, Context c) throws Exception{
		SharedPreferences preferences = c.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING,Context.MODE_PRIVATE);
		String publicKey = preferences.getString(Constants.KEY_SHARE_ENCRYPT_KEY, "");
		String encryptString;
		if (TextUtils.isEmpty(publicKey)){
			encryptString = encryptDES(PWD);
		}
		else{
			publicKey = new String(Base64.decode(publicKey.getBytes(),Base64.DEFAULT));
			PublicKey key = decodePublicKeyFromXml(publicKey);
			//使用RSA方式加密
			encryptString = encryptRSA(PWD, key);
		}

		return encryptString;
	}

	/**
	 * PKCS#1 v1.5 padding takes 11 bytes, so the UTF-8 text must fit in the modulus size minus 11,
	 * for example 245 bytes for a 2048-bit key. NO_WRAP returns a single line, unlike the DES
	 * paths.
	 */
	public static String encryptRSA(String planeText, PublicKey puKey) throws Exception {
		byte[] pText = planeText.getBytes("UTF-8");
		Cipher cip = Cipher.getInstance("RSA/None/PKCS1Padding");
		cip.init(Cipher.ENCRYPT_MODE, puKey);
		byte[] encryptContent = cip.doFinal(pText);

		return Base64.encodeToString(encryptContent, Base64.NO_WRAP);
	}

	/**
	 * CBC with PKCS5 padding rounds the UTF-8 length up to the next multiple of 8 before Base64
	 * DEFAULT encoding: 5 bytes become 8, and 8 bytes become 16.
	 */
	public static String encryptDES(String content) throws Exception{
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		SecretKeyFactory mKeyFactory = null;
		DESKeySpec mKeySpec;
		byte[] mKeyByte = new byte[]{};
		byte[] mIv = new byte[]{};

		mKeySpec = new DESKeySpec(mKeyByte);
		mKeyFactory = SecretKeyFactory.getInstance(DES);
		SecretKey mSecretKey = mKeyFactory.generateSecret(mKeySpec);
		IvParameterSpec mIvSpec = new IvParameterSpec(mIv);

		cipher.init(Cipher.ENCRYPT_MODE, mSecretKey, mIvSpec);
		return Base64.encodeToString(cipher.doFinal(content.getBytes("UTF-8")), Base64.DEFAULT);
	}

	/**
	 * Calling this also creates the cache folder through getWelfareCacheDir.
	 */
	public static String getWelfareWelcomeFilePath() {
		return getWelfareCacheDir() + "/" + Constants.WELFARE_CACHE_WELCOME_FILE_NAME;
	}

	public static String getWelfareCacheDir() {
		String dir = GaiaApplication.getAppContext().getCacheDir().toString();
		// When external storage is mounted, its root replaces the internal cache directory as the
		// parent of the folder.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			dir = Environment.getExternalStorageDirectory().toString();
		}
		dir = dir + "/" + Constants.WELFARE_CACHE_FOLDER_NAME;

		File fpdir= new File(dir);
		if (!fpdir.exists()) {
			fpdir.mkdirs();
		}
		return dir;
	}

	public static boolean saveBitmap(String fileName, Bitmap bitmap) {

		boolean ret = false;
		File file = new File(fileName);

		// Any existing file is deleted first and then written fresh as PNG; Bitmap.compress
		// ignores the quality value 90 for lossless PNG.
		if (file.exists())	{
			file.delete();

		}
		FileOutputStream out;
		try{
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
			// ret becomes true only when opening, flushing and closing the stream finish without
			// an exception.
			ret = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static String getEncodingParamsString(Object paramsObj) {
		return new Gson().toJson(paramsObj);
	}

	/**
	 * Returns 0 for null, blank, non-numeric or out-of-int-range input, so a real 0 is told apart
	 * from a failure only by the log line.
	 */
	public static int stringToInteger(String intString) {
		try{
			return Integer.parseInt(intString);
		}catch(Exception e){
			Log.I(logger, "stringToInteger failed :" + intString);
		}
		return 0;
	}

	/**
	 * Same contract as stringToInteger: any parse failure is logged and yields 0.
	 */
	public static float stringToFloat(String intString) {
		try{
			return Float.parseFloat(intString);
		}catch(Exception e){
			Log.I(logger, "floatString failed :" + intString);
		}
		return 0;
	}

	public static String formatPoint(String pointNum){
		return formatPoint(stringToFloat(pointNum));
	}

	/**
	 * "0.00" fixes two decimals before grouping: 1234.5 becomes "1234.50" and then "1,234.50".
	 */
	public static String formatPoint(float pointNum){
		DecimalFormat df   =   new DecimalFormat("0.00");
		String	forVal =   df.format(pointNum);

		String[] strAry = forVal.split("\\.");
		// Only an exact zero fraction is dropped: "1234.00" becomes "1234" and then "1,234", while
		// "1234.50" keeps both digits.
		if(strAry.length>1 && strAry[1].compareTo("00") == 0){
			if(strAry[0].length()==0){
				forVal = "0";
			}else{
				forVal = strAry[0];
			}
		}
		forVal = addComma(forVal);
		return forVal;
	}

	/**
	 * True while the active network is connected or still connecting, false when there is no
	 * active network.
	 */
	public static boolean isNetworkConnected(){
		ConnectivityManager connMgr = (ConnectivityManager)
				GaiaApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		return (activeInfo != null && activeInfo.isConnectedOrConnecting());
	}

	/**
	 * Posting to the main looper lets any thread call this. The length check runs inside the
	 * runnable, so empty text is dropped there.
	 */
	public static void showToast(final String message){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(message.length()>0){
					ToastUtil.showToast(GaiaApplication.getAppContext(), message);
				}
			}
		});
	}

	public static void showToast(final int resId) {
		// The resource string is resolved on the calling thread; only the display is posted.
		String notice = GaiaApplication.getAppContext().getString(resId);
		if(notice != null){
			showToast(notice);
		}
	}

	public static class DensityUtil {

		/**
		 * Adding 0.5 before the int cast rounds positive results to the nearest pixel: 3dp at
		 * density 1.5 gives 4.5 + 0.5 = 5px. Negative inputs truncate toward zero instead.
		 */
		public static int dip2px(float dpValue) {
			final float scale = GaiaApplication.getAppContext().getResources().getDisplayMetrics().density;
			return (int) (dpValue * scale + 0.5f);
		}

		public static int px2dip(float pxValue) {
			final float scale = GaiaApplication.getAppContext().getResources().getDisplayMetrics().density;
			return (int) (pxValue / scale + 0.5f);
		}
	}

	/**
	 * Plain concatenation with no separator added; it throws like getUrl when no address is
	 * stored.
	 */
	public static String getFullWebImagePath(String imagePath, Context context){
		return getUrl(context)+imagePath;
	}

	/**
	 * Builds language-COUNTRY from the JVM default locale, so en with US gives "en-US", and a
	 * locale without a country gives "en-".
	 */
	public static String getSystemDefaultLanguage(){
		Locale defaultLocale = Locale.getDefault();
		String defaultLocalLang = "";
		if(defaultLocale != null){
			String defautlCountry = defaultLocale.getCountry();
			defaultLocalLang = defaultLocale.getLanguage()+"-"+defautlCountry;
		}
		return  defaultLocalLang;
	}

	// Unsupported languages are mapped to the default
	public static String getValidLanguage(String language){
		// The match ignores case, but the input is returned with its own casing, so "EN-us" stays
		// "EN-us". Any other code, "en-" included, becomes an empty string, and a null argument
		// throws.
		if(!language.toLowerCase().equals("zh-cn") && !language.toLowerCase().equals("zh-tw") && !language.toLowerCase().equals("en-us") && !language.toLowerCase().equals("vi-vn")){
			language = "";
		}
		return language;
	}


	/**
	 * Reads the resources configuration locale, which updateResources overwrites, rather than
	 * Locale.getDefault, then filters it through getValidLanguage.
	 */
	public static String getCurrentSystemLanguage(){//get system language
		Locale currentLocale = GaiaApplication.getAppContext().getResources().getConfiguration().locale;
		String currentlLangyage =  "";
		if(currentLocale != null){
			String currentCountry = currentLocale.getCountry();
			currentlLangyage = currentLocale.getLanguage()+"-"+currentCountry;
		}

		return getValidLanguage(currentlLangyage);
	}

	public static Locale getLocaleByLanguage(String language){
		Locale locale = Locale.ENGLISH;
		// Null or empty input falls back to the validated default locale; if that is unsupported
		// too, no branch matches and English is returned.
		if(TextUtils.isEmpty(language)){
			language = Utils.getSystemDefaultLanguage(); //set to default language
			language = getValidLanguage(language);
		}
		if(language.toLowerCase().equals("zh-cn")){
			locale = Locale.SIMPLIFIED_CHINESE;
		}else if(language.toLowerCase().equals("zh-tw")){
			locale = Locale.TRADITIONAL_CHINESE;
		}else if(language.toLowerCase().equals("en-us")){
			locale = Locale.ENGLISH;
		}else if(language.toLowerCase().equals("vi-vn")){
			// There is no Locale constant for Vietnamese, so it is built from its language code
			// alone.
			locale = new Locale("vi");
		}
		return locale;
	}

	/**
	 * Changes the shared Configuration object in place and also sets the JVM default. Later
	 * getSystemDefaultLanguage calls therefore report the chosen locale rather than the device
	 * one.
	 */
	public static void updateResources(Context context, String language) {
		Resources resources = context.getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		Configuration configuration = resources.getConfiguration();

		configuration.locale = getLocaleByLanguage(language);
		Locale.setDefault(configuration.locale);
		resources.updateConfiguration(configuration, displayMetrics);
	}

	/**
	 * Trace for "-1234567.89": the sign "-" and ".89" are set aside, and "7654321" is cut into
	 * "765,432,1". Reversing gives "1,234,567", and reassembly gives "-1,234,567.89".
	 */
	public static String addComma(String str)
	{
		String newstring = "";
		String[] parts;

		// If there is a decimal point, store the decimal and the numbers after it to be added back later
		// Remove these characters from the string
		String decimals = "";
		String sign = str.startsWith("-") ? "-" : "";
		str = str.substring(sign.length());
		if(str.contains("."))
		{
			parts = str.split("[.]");
			str = parts[0];
			decimals = "."+parts[1];
		}

		// Reverse the string
		String reversed = new StringBuilder(str).reverse().toString();
		// Loop through every third character
		for (int i = 0; i < reversed.length(); i++)
		{
			// Get the current index * 3
			int index = i * 3;
			// Check if the string is long enough
			if (index + 3 > reversed.length())
			{
				// If it's not add the remaining characters and break out of the loop
				newstring += reversed.substring(index, reversed.length());
				break;
			}
			else
			{
					// A full group of three always gets a comma, so a length divisible by three,
					// such as "123456", leaves a trailing comma that the check below removes.
					newstring += reversed.substring(index, (index + 3)) + ",";
			}
		}
		// Remove trailing , if left after reversing again
		if (newstring.endsWith(","))
		{
			newstring = newstring.substring(0, newstring.length() - 1);
		}
		newstring = new StringBuilder(newstring).reverse().toString();
		newstring = sign + newstring + decimals;

		return newstring;
	}

	/**
	 * One Toast is created lazily and reused, so repeated calls replace its text instead of
	 * queuing new toasts. Every call comes from the main-looper runnable in showToast, so the
	 * static fields are touched on one thread. The first message is not stored in mOldMsg, so
	 * repeating it once goes through the setText branch.
	 */
	private static class ToastUtil {
		private static Toast mToast;
		private static long mFirstTime = 0;
		private static long mSecondTime = 0;
		private static String mOldMsg = "";

		public static void showToast(Context context, String msg) {
			if (mToast == null) {
				mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
				mToast.show();
				mFirstTime = System.currentTimeMillis();
			}
			else {
				mSecondTime = System.currentTimeMillis();

				if (msg.equals(mOldMsg)) {
					// mFirstTime is set only when the Toast is created, so this compares against
					// creation time, not against the previous show.
					if (mSecondTime - mFirstTime>0) {
						mToast.show();
					}
				}
				else {
					mOldMsg = msg;
					mToast.setText(msg);
					mToast.show();
				}
			}
		}
	}

	/**
	 * Reads a meta-data entry from the manifest's application element. It returns null for null
	 * arguments, a missing package, a missing key, or a value that is not a string, since
	 * Bundle.getString does not convert.
	 */
	public static String getMetaValue(Context context, String metaKey) {
		Bundle metaData = null;
		String apiKey = null;
		if (context == null || metaKey == null) {
			return null;
		}

		try {

			PackageManager packageManager = context.getPackageManager();

			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			if(applicationInfo != null) {
				metaData = applicationInfo.metaData;
			}

			if (null != metaData) {

				apiKey = metaData.getString(metaKey);

			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return apiKey;
	}

	/**
	 * Reads the "bind_flag" preference that setBind writes. setBind(true) stores the same value
	 * hasBind uses as its default, so a device with no stored flag also reads as bound;
	 * setBind(false) stores a different marker, which makes this false.
	 */
	public static boolean hasBind(Context context){
		boolean binded = false;
		String flag = PreferenceManager.getDefaultSharedPreferences(context).getString("bind_flag", "");
		if("".equalsIgnoreCase(flag)){
			binded =true;
		}else {
			binded =false;
		}
		return binded;
	}

	public static void setBind(Context context, boolean flag){
		String bind_flag = "";
		if(flag){
			bind_flag = "";
		}else{
			bind_flag = "not";
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("bind_flag", bind_flag);
		// commit writes synchronously, so the flag is saved before setBind returns.
		editor.commit();
	}

	/**
	 * Returns the current time in milliseconds since the epoch, boxed as a Long.
	 */
	public static Long getNowDateString(){
		return new Date().getTime();
	}

	public static boolean IsContinueSSL(){
		return true;
	}
}
