/*
 * Reads the bundled asset buildUsedOptions.xml once and picks out three named string entries.
 * Non-empty values go into a map, which read() turns into two boolean flags and a Base64 key string
 * that the getters return. getInstance always hands back one shared object, and init(Context) must
 * run before the getters; until then the flags are false and the key is null. A failed read is
 * logged rather than thrown, and leaves any option not yet found unset.
 */
package com.obtefen.unitybuildoptionsreader;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class UnityBuildOptionsReader {
	/**
	 * Holds only the options found with non-empty text; init replaces it once and read() consumes
	 * it.
	 */
	private HashMap<String, String> _readOptions = new HashMap<String, String>();
    private static UnityBuildOptionsReader _instance;
    /**
     * Makes init parse the asset at most once; any later call only logs an error and changes
     * nothing.
     */
    private boolean _isInited;
	public final String LOG_TAG = "EdkonNativePlugin";
	
	private boolean _isBuildMadeForHuawei;
	private boolean _wasAPKExpansionFilesUsed;
	private String _base64EncryptedPublicKey;
	
	private static final String IS_BUILD_MADE_FOR_HUAWEI_KEY = "isBuildMadeForHuawei";
	private static final String WAS_APK_EXPANSION_FILES_USED_KEY = "wasAPKExpansionFilesUsed";
	private static final String BASE64_PUBLIC_KEY_KEY = "base64PublicKey";
	
	public static UnityBuildOptionsReader getInstance() {
		if(_instance == null){
			_instance = new UnityBuildOptionsReader();
		}
		
		return _instance;
	}
    public void init(Context context) {
		
        if (!_isInited) {
			Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.init] context=%s, context.getPackageName()=%s", context, context.getPackageName()));
			
			// Starts as null so that a missing entry, or a parse failure before the entry is
			// reached, flows on as absent.
			String base64Public = null;
			String isBuildMadeForHuaweiStr = null;
			String wasAPKExpansionFilesUsedStr = null;
            try {
                InputStream in = context.getAssets().open("buildUsedOptions.xml");
                XPath xpath = XPathFactory.newInstance().newXPath();
                // Selects only string elements that sit directly under a root element named
                // resources; all other elements are ignored.
                NodeList string = (NodeList)xpath.evaluate("/resources/string", new InputSource(in),
                        XPathConstants.NODESET);
				
				Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.init] string.getLength()=%s", string.getLength()));
				
                for (int i = 0; i < string.getLength(); ++i) {
                    Element str = (Element)string.item(i);
					Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.init] i=%s, str.getTextContent()=%s", i, str.getTextContent()));
					
					// Elements without a name attribute are skipped; if a name occurs twice, the
					// later element overwrites the earlier value.
					if(str.hasAttribute("name")){
						String name = str.getAttribute("name");
						if(name.equals(BASE64_PUBLIC_KEY_KEY)){
							base64Public = str.getTextContent();
							Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.init] xpath base64Public=%s", base64Public));
						} else if(name.equals(IS_BUILD_MADE_FOR_HUAWEI_KEY)) {
							isBuildMadeForHuaweiStr = str.getTextContent();
							Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.init] xpath isBuildMadeForHuawei=%s", isBuildMadeForHuaweiStr));
						} else if(name.equals(WAS_APK_EXPANSION_FILES_USED_KEY)) {
							wasAPKExpansionFilesUsedStr = str.getTextContent();
							Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.init] xpath wasAPKExpansionFilesUsed=%s", wasAPKExpansionFilesUsedStr));
						}
					}

                }
                in.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, String.format("[UnityBuildOptionsReader.init] Exception while reading buildUsedOptions.xml! ExceptionMsg=%s", e.getMessage()));
				e.printStackTrace();
            }
			
			// Runs even after an exception, so values read before the failure are still kept.
			_readOptions = readBuildOptionsFromResources(base64Public, isBuildMadeForHuaweiStr, wasAPKExpansionFilesUsedStr);
			read();
			
			_isInited = true;
		} else {
			Log.e(LOG_TAG, "[UnityBuildOptionsReader.init] Already has been inited!");
		}
    }
	private UnityBuildOptionsReader(){
		_isInited = false;
	}
	private HashMap<String, String> readBuildOptionsFromResources(String base64Public, String isBuildMadeForHuaweiStr, String wasAPKExpansionFilesUsedStr){
		
		HashMap<String, String> resultHashMap = new HashMap<String, String>();
		
		Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.readBuildOptionsFromResources] base64Public=%s", base64Public));
		Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.readBuildOptionsFromResources] isBuildMadeForHuawei=%s", isBuildMadeForHuaweiStr));
		Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.readBuildOptionsFromResources] wasAPKExpansionFilesUsed=%s", wasAPKExpansionFilesUsedStr));
		// Empty text counts as missing, so the map never holds an empty value.
		if((base64Public!=null)&&(!base64Public.isEmpty())){
			resultHashMap.put(BASE64_PUBLIC_KEY_KEY, base64Public);
		}
		
		if((isBuildMadeForHuaweiStr!=null)&&(!isBuildMadeForHuaweiStr.isEmpty())){
			resultHashMap.put(IS_BUILD_MADE_FOR_HUAWEI_KEY, isBuildMadeForHuaweiStr);
		}
		
		if((wasAPKExpansionFilesUsedStr!=null)&&(!wasAPKExpansionFilesUsedStr.isEmpty())){
			resultHashMap.put(WAS_APK_EXPANSION_FILES_USED_KEY, wasAPKExpansionFilesUsedStr);
		}
		
		return resultHashMap;
	}
    private void read() {
		
		if(_readOptions.containsKey(IS_BUILD_MADE_FOR_HUAWEI_KEY)){
			String isBuildMadeForHuaweiStr = _readOptions.get(IS_BUILD_MADE_FOR_HUAWEI_KEY);
			if(isBuildMadeForHuaweiStr!=null){
				// Only the exact text "1" sets the flag: "1" gives true, while "true", "0" or " 1"
				// give false.
				_isBuildMadeForHuawei = isBuildMadeForHuaweiStr.equals("1");
			}else{
				_isBuildMadeForHuawei = false;
			}
		}else{
			_isBuildMadeForHuawei = false;
		}
		
		// Read as isBuildMadeForHuawei is: only the exact text "1" sets the flag.
		_wasAPKExpansionFilesUsed = "1".equals(_readOptions.get(WAS_APK_EXPANSION_FILES_USED_KEY));
		
		// When the key entry is absent, the field is reset to null rather than keeping an earlier
		// value.
		if(_readOptions.containsKey(BASE64_PUBLIC_KEY_KEY)){
			_base64EncryptedPublicKey = _readOptions.get(BASE64_PUBLIC_KEY_KEY);
		}else{
			_base64EncryptedPublicKey = null;
		}
		
		
    }
	
	//Public Getters
	//Fields Getters
	public boolean isBuildMadeForHuawei(){
		return _isBuildMadeForHuawei;
	}
	public boolean wasAPKExpansionFilesUsed(){
		return _wasAPKExpansionFilesUsed;
	}
	public String getEncryptedPublicKey(){
		return _base64EncryptedPublicKey;
	}
	
	public String getDecryptedPublicKey(){
		
		// Returns null without decrypting when init never ran, or when the entry was missing or
		// empty.
		if((_base64EncryptedPublicKey==null)||(_base64EncryptedPublicKey.isEmpty())){
			Log.e(LOG_TAG, String.format("[UnityBuildOptionsReader.getEncryptedPublicKey] base64EncryptedPublicKey is null or empty!"));
			return null;
		}else{
			try{
				// A new Security object is made on every call and nothing is cached, so each call
				// decrypts again.
				Security sc = new Security();
				String decryptedPublicKey = sc.decrypt(_base64EncryptedPublicKey);
				
				return decryptedPublicKey;
			}
			catch(Throwable T){
				Log.e(LOG_TAG, String.format("[UnityBuildOptionsReader.getEncryptedPublicKey catch] Throwable! Msg=%s", T.getMessage()));
				T.printStackTrace();
				return null;
			}
		}
	}

}
