package com.sylanor.cert.util;

import com.sylanor.cert.data.CertData;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;

/**
 * Collects certificate data from a directory tree into a map keyed by a Base64 string.
 */
public class CertUtil {
	private static final String certRoot = "/Users/devuser/Develop/workspace/web/bat02/CertUtil/certs";
	private Map<String, CertData> certlist = new HashMap<String, CertData>();
	/**
	 * Returns the internal map itself, so changes made by callers affect this instance.
	 */
	public Map<String, CertData> getCerts() {
		return certlist;
	}
	public CertUtil clear() {
		certlist.clear();
		return this;
	}
	/*
	 * 파라미터가 File root 일때 
	 */
	public CertUtil load(final File root) {
		if(root == null || !root.exists()) {
			return this;
		}
		// Only subdirectories are listed; plain files directly under root are never read.
		File[] list = root.listFiles(new FileFilter() {
			/*
			 * root 디렉토리 안의 파일 중 디렉터리만 반환.
			 */
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();				
			}
		});
		// root가 디렉토리가 아니거나 읽을 수 없는 경우.
		if(list == null) {
			return this;
		}
		int size = list.length;
		for(int i = 0; i < size; i++) {
			//root 디렉토리 안의 디렉토리들에 대해서 다시 load.
			load(list[i]);
			/*
			 *  디렉토리 안에 해당 파일들이 존재하는지 체크.
			 */
			if(CertData.hasKey(list[i])) {
				/*
				 * full 정보 추출.
				 */
				CertData data = new CertData(list[i]);
				// The key is the subject text plus the expiry text, so a later certificate with
				// both equal replaces the earlier one.
				String hashData = new StringBuilder(data.getSubject().toString())
						.append(data.getExpiredDate().toString()).toString();
				System.out.println(hashData);
				String hash = new String(Base64.encode(hashData.getBytes()));					
				if(data.getSubject() != null) certlist.put(hash, data);
				System.out.println("hash :: " + hash + "/ hashData :: " + hashData);
			}
		}
		return this;
	}
	/*
	 * Test Main.
	 */
	public static void main(String[] args) throws Exception{
		/*
		 * User에게 발급된 Cert 파일 읽어오기.
		 */
		CertUtil util = new CertUtil();
		util.load(new File(certRoot));
		//certlist key(user정보) value(CertData 객체)에 대한 Map.
		for(String hash : util.getCerts().keySet()) {
			//인증서 정보 추출
			CertData data = util.getCerts().get(hash);
			String userName = data.getParsedSubject().get("CN").get(0);
			int index = userName.indexOf(")");
			// A ")" among the first five characters is skipped for the next one, e.g.
			// "ab(1)cd(2)ef" gives "ab(1)cd(2)"; with no second ")" the full name stays.
			if(index > -1 && index < 5) {
				index = userName.indexOf(")", index + 1);
			}
			if(index > -1) {
				userName = userName.substring(0, index + 1);
			}
			
			System.out.println("\n==========\n" + hash + "\n==========\n" + data.toString());
			System.out.println("USER_NAME :: " + userName);
			System.out.println("ISSUER    :: " + data.getParsedSubject().get("O").get(0));
		}
		//test
		System.out.println(util.getCerts().get("f06bb955695a047f455c4a75af45913d706b250d").checkValid("YOUR_CERT_PASSWORD"));
	}

}
