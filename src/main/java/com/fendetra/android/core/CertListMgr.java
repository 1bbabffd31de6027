package com.fendetra.android.core;

import android.content.Context;
import android.os.Environment;

import com.fendetra.android.util.FileUtil;
import com.fendetra.android.util.SystemAccess;
import com.fendetra.android.util.ZLog;
import com.fendetra.exception.USToolkitException;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.Vector;

/**
 * 본 클래스는 인증서를 관리하기 위해 제공되는 클래스이다. <br/>
 * 이 클래스는 사용자 인증서를 나타낸 Cert 클래스의 객체들을 보유한 Vector 객체를 구성하고,<br/>
 * 사용자 인증서를 접근하기 위해 제공되는 기능들을 정의한다.
 */
public class CertListMgr {

	/** 인코딩된 문자열 테이블 */
	private static final String[] encodedStrings;

	/** 디코딩된 문자열 캐시 */
	private static final String[] decodedStrings;

	/**
	 * 중복 생성을 방지하기 위한 변수
	 */
	private static CertListMgr instance;

	private final String tag = this.getClass().getSimpleName();

	/**
	 * 루트 인증서 리스트를 Vector 객체로 저장
	 */
	private final Vector<Cert> rootCerts = new Vector<Cert>();

	/**
	 * CA 인증서 리스트를 Vector 객체로 저장
	 */
	private final Vector<Cert> caCerts = new Vector<Cert>();

	/**
	 * 사용자 인증서 리스트를 Vector 객체로 저장
	 */
	private final Vector<Cert> userCerts = new Vector<Cert>();

	/**
	 * 메모리 인증서 리스트를 Vector 객체로 저장
	 */
	private final Vector<Cert> memoryCerts = new Vector<Cert>();

	/** 현재 인증서에 대한 Cert 객체 */
	private Cert currentCert;

	/** 현재 불러온 인증서 리스트의 타입 */
	private int listType;
	/** 현재 불러온 사용자 인증서 리스트의 로딩 모드 */
	private int listMode;

	static {
		String[] table = new String[54];
		int count = 0;

		// 첫 번째 묶음: 각 조각의 길이가 앞에 붙어 있다
		String packed = "";
		int length = '\t';
		int pos = -1;
		while (true) {
			int start = pos + 1;
			char[] chars = packed.substring(start, start + length).toCharArray();
			int k = 0;
			do {
				int m = k % 7;
				chars[k] = (char) (chars[k] ^ (0x2a ^ (m != 0
						? m != 1 ? m != 2 ? m != 3 ? m != 4 ? m != 5 ? 51 : 40 : 10 : 55 : 114 : 127 : 49)));
			} while (++k < chars.length);
			table[count++] = new String(chars).intern();
			pos = start + length;
			if (pos >= 658) {
				break;
			}
			length = packed.charAt(pos);
		}

		// 두 번째 묶음
		String packed2 = "";
		length = '\u0004';
		pos = -1;
		while (true) {
			int start = pos + 1;
			char[] chars = packed2.substring(start, start + length).toCharArray();
			int k = 0;
			do {
				int m = k % 7;
				chars[k] = (char) (chars[k] ^ (0x19 ^ (m != 0
						? m != 1 ? m != 2 ? m != 3 ? m != 4 ? m != 5 ? 51 : 40 : 10 : 55 : 114 : 127 : 49)));
			} while (++k < chars.length);
			table[count++] = new String(chars).intern();
			pos = start + length;
			if (pos >= 11) {
				break;
			}
			length = packed2.charAt(pos);
		}

		encodedStrings = table;
		decodedStrings = new String[54];
		instance = null;
	}

	/**
	 * 생성자 함수
	 */
	protected CertListMgr() {
	}

	/**
	 * 요청된 인증서 리스트 타입과 로딩 모드에 따라 인증서 개수를 반환한다.
	 * @param listType 인증서 리스트 타입 (1: 루트, 2: CA, 3: 사용자)
	 * @param listMode 로딩 모드 (16: 전체 사용자 인증서, 2: 키관리 인증서를 가진 사용자 인증서)
	 * @return 인증서 개수
	 */
	private int countCerts(int listType, int listMode) {
		this.listType = listType;
		this.listMode = listMode;

		if (listType == 1) {
			return this.rootCerts.size();
		}
		if (listType == 2) {
			return this.caCerts.size();
		}
		if (listType != 3) {
			return 0;
		}

		if (this.listMode == 16) {
			return this.userCerts.size();
		}

		int iRet = 0;
		if (this.listMode == 2) {
			Iterator<Cert> iter = this.userCerts.iterator();
			while (iter.hasNext()) {
				Cert cert = iter.next();
				if (cert.getBKMCert() != null) iRet++;
			}
		}
		return iRet;
	}

	/**
	 * 현재 사용자 인증서를 보유한 Cert 객체를 반환한다.
	 * @return 현재 사용자 인증서를 보유한 Cert 객체
	 */
	private Cert currentCert() {
		return this.currentCert;
	}

	/**
	 * 사용자 인증서 리스트에서 Cert 객체를 반환한다.
	 * @param index userCerts 인덱스
	 * @return Cert 객체
	 */
	private Cert userCertAt(int index) {
		return this.userCerts.get(index);
	}

	/**
	 * 요청된 로딩 모드에 따라 사용자 인증서 리스트에서 객체를 반환한다.
	 * @param index 인덱스
	 * @param loadMode 로딩모드
	 * @return Cert 객체
	 */
	private Cert certAt(int index, Cert.Mode loadMode) {
		if (loadMode == Cert.Mode.Memory) {
			return this.memoryCertAt(index);
		}

		return userCertAt(index);
	}

	/**
	 * 사용자 인증서 리스트에서 요청된 handle과 일치하는 객체를 반환한다.
	 * @param handle Cert 객체의 handle
	 * @return Cert 객체, 없으면 null
	 */
	private Cert findCertByHandle(long handle) {
		Iterator<Cert> iter = this.userCerts.iterator();
		while (iter.hasNext()) {
			Cert c = iter.next();
			if (c.getHCertObj() == handle) {
				return c;
			}
		}
		return null;
	}

	/**
	 * 인증서 파일을 생성하고 사용자 인증서 리스트에 추가한다.
	 * @param certPath 인증서가 저장될 경로
	 * @param signCert 서명 인증서
	 * @param signPriKey 서명 개인키
	 * @param kmCert 키관리 인증서
	 * @param kmPriKey 키관리 개인키
	 * @return 생성된 Cert 객체
	 * @throws Exception
	 */
	private Cert createUserCertFiles(String certPath, byte[] signCert, byte[] signPriKey,
									 byte[] kmCert, byte[] kmPriKey) throws Exception
	{
		Cert cert = new Cert(certPath, 3);
		cert.setSignCertBytes(signCert);
		cert.setKMCertBytes(kmCert);
		cert.initCert();

		String subjectDN = cert.getSubjectDN();
		String commonName = CertUtil.parseDN(subjectDN, "");

		File outdir = new File(certPath + decodeString(-13381, 30201) + commonName
				+ decodeString(-13433, 25794) + subjectDN);
		cert.setFilePath(outdir.getAbsolutePath());

		if (!outdir.exists()) {
			outdir.mkdirs();
		} else {
			outdir.setLastModified(System.currentTimeMillis());
			Iterator<Cert> iter = this.userCerts.iterator();
			while (iter.hasNext()) {
				Cert old = iter.next();
				if (old.getFilePath().equalsIgnoreCase(outdir.getAbsolutePath())) {
					this.userCerts.remove(old);
					break;
				}
			}
		}

		if (signPriKey != null) {
			CertUtil.writeFile(new File(outdir, decodeString(-13404, 7387)), signPriKey);
		}

		if (signCert != null) {
			CertUtil.writeFile(new File(outdir, decodeString(-13392, 1210)), signCert);
		}

		if (kmPriKey != null) {
			CertUtil.writeFile(new File(outdir, decodeString(-13427, 12560)), kmPriKey);
		}

		if (kmCert != null) {
			CertUtil.writeFile(new File(outdir, decodeString(-13435, 15148)), kmCert);
		}

		String strAKI = cert.getAuthorityKeyIdentifier();
		Iterator<Cert> iter = this.caCerts.iterator();

		while (iter.hasNext())
		{
			Cert ca = iter.next();

			if (strAKI.equals(ca.getSubjectKeyIdentifier()))
			{
				cert.setCACert(ca);
				String caAKI = ca.getAuthorityKeyIdentifier();
				Iterator<Cert> iter1 = this.rootCerts.iterator();

				while (iter1.hasNext())
				{
					Cert root = iter1.next();

					if (caAKI.equals(root.getSubjectKeyIdentifier()))
					{
						cert.setRootCACert(root);
						ca.setRootCACert(root);
					}
				}
			}
		}
		userCerts.add(0, cert);
		sortByCommonName();

		return cert;
	}

	/**
	 * 인증서와 개인키를 보유한 Cert 객체를 생성하고, 암호화 타입에 맞는 경로에 저장한다.
	 *
	 * @param certPath 인증서가 저장될 경로
	 * @param signCert 서명 인증서
	 * @param signPriKey 서명 개인키
	 * @param kmCert 키관리 인증서
	 * @param kmPriKey 키관리 개인키
	 * @param prikeyType 개인키 암호화 타입
	 * @param versionOfPriKey 개인키 버전
	 * @return 생성된 Cert 객체
	 * @throws Exception
	 */
	private Cert createUserCert(String certPath, byte[] signCert, byte[] signPriKey,
								byte[] kmCert, byte[] kmPriKey, Cert.EncType prikeyType, int versionOfPriKey)
								throws Exception
	{
		Cert cert = new Cert(certPath, 3, prikeyType);
		cert.setSignCertBytes(signCert);
		cert.setKMCertBytes(kmCert);
		cert.initCert();

		String subjectDN = cert.getSubjectDN();
		String commonName = CertUtil.parseDN(subjectDN, "");

		File outdir;
		switch (prikeyType) {
			case Default:
				outdir = FileUtil.makePath(certPath, decodeString(-13385, 29238), commonName, Cert.CertType.User.getDirNames()[0], subjectDN);
				break;
			case FingerPrint:
				outdir = FileUtil.makePath(certPath, decodeString(-13408, 26216), commonName, Cert.CertType.User.getDirNames()[0], subjectDN);
				break;
			default:
				outdir = FileUtil.makePath(certPath, decodeString(-13385, 29238), commonName, Cert.CertType.User.getDirNames()[0], subjectDN);
				break;
		}

		prepareCertDir(outdir);
		cert.setFilePath(outdir.getAbsolutePath());

		if (!writeCertFiles(outdir, signCert, signPriKey, kmCert, kmPriKey, prikeyType, versionOfPriKey)) {
			throw new IOException(outdir.getAbsolutePath());
		}

		linkCrossCerts(cert);

		this.userCerts.add(0, cert);
		sortByCommonName();

		return cert;
	}

	/**
	 * 인증서를 보유한 Cert 객체를 생성한다. 디스크에는 저장하지 않는다.
	 * @param signCert 서명 인증서
	 * @param signPriKey 서명 개인키
	 * @param kmCert 키관리 인증서
	 * @param kmPriKey 키관리 개인키
	 * @return 생성된 Cert 객체
	 * @throws Exception
	 */
	private Cert buildCertFromBytes(byte[] signCert, byte[] signPriKey, byte[] kmCert, byte[] kmPriKey) throws Exception {
		Cert cert = new Cert(3);
		cert.setSignCertBytes(signCert);
		cert.setKMCertBytes(kmCert);
		cert.initCert();
		return cert;
	}

	/**
	 * 본 클래스의 인스턴스를 반환한다.<br/>
	 * instance 변수에 인스턴스가 없는 경우 생성하고 반환한다.
	 * @return 본 클래스의 instance
	 */
	private static CertListMgr singleton() {
		if (instance == null) {
			instance = new CertListMgr();
		}
		return instance;
	}

	/**
	 * 사용자 인증서 파일이 저장되는 디렉토리 경로를 반환한다.
	 * @param cert Cert object
	 * @return 인증서가 저장된 경로, 사용자 인증서가 아니거나 지원하지 않는 타입이면 null
	 */
	private File certDirectory(Cert cert) {

		if (cert != null) {
			if (3 == cert.getCertType()) {
				String userDirName = Cert.CertType.User.getDirNames()[0];
				String subjectDN = cert.getSubjectDN();
				String commonName = CertUtil.parseDN(subjectDN, "");

				switch (cert.getEncType()) {
					case Default:
						String certPath = cert.getFilePath();
						String substr = certPath.substring(0, certPath.indexOf(decodeString(-13380, 4633)));
						return FileUtil.toRealPath(new File(substr), decodeString(-13385, 29238), commonName, userDirName, subjectDN);
					case FingerPrint:
						return FileUtil.toRealPath(CertToolkitMgr.getInstance().appDataDir(), decodeString(-13406, -13748),
								commonName, userDirName, subjectDN);
					default:
						return null;
				}
			}
		}
		return null;
	}

	/**
	 * 사용자 인증서 리스트 중 특정 CN 을 가진 인증서 리스트를 반환한다.
	 * @return 인증서 리스트가 저장된 Vector 객체
	 */
	private Vector<Cert> fendeTraList() {
		Vector<Cert> results = new Vector<Cert>();
		Iterator<Cert> iter = this.refreshUserCerts().iterator();
		while (iter.hasNext()) {
			Cert cert = iter.next();
			if (CertUtil.parseDN(cert.getSubjectDN(), "").equalsIgnoreCase(decodeString(-13403, 27741))) {
				results.add(cert);
			}
		}
		return results;
	}

	/**
	 * 존재하지 않는 인증서를 정리한 뒤 사용자 인증서 리스트를 반환한다.
	 * @return 사용자 인증서 리스트가 저장된 Vector 객체
	 */
	private Vector<Cert> refreshUserCerts()
	{
		try {
			this.pruneMissingCerts();
		}
		catch (Exception ex) {}

		return this.userCerts;
	}

	/**
	 * 로딩 모드에 따라 사용자 인증서 리스트를 반환한다.
	 * @param mode 로딩 모드
	 * @return 사용자 인증서 리스트가 저장된 Vector 객체
	 */
	private Vector<Cert> listByMode(Cert.Mode mode) {
		if (mode == Cert.Mode.Memory) {
			return this.memoryCertList();
		}
		return this.refreshUserCerts();
	}

	/**
	 * 모든 저장소 경로에서 사용자 인증서를 조회하여 userCerts 변수에 저장한다.
	 * @throws Exception
	 */
	@Deprecated
	private void loadCertsFromAllStorage() throws Exception {
		String[] paths = this.storagePaths();
		for (int i = 0, size = paths.length; i < size; i++) {
			loadUserCertsFromDir(paths[i]);
		}
	}

	/**
	 * handle 에 해당하는 사용자 인증서를 리스트와 디스크에서 삭제한다.
	 * @param handle 인증서 Cert object의 handle
	 * @throws IOException
	 */
	private void removeCertFiles(long handle) throws IOException {
		Iterator<Cert> iter = this.userCerts.iterator();
		while (iter.hasNext()) {
			Cert c = iter.next();

			if (c.getHCertObj() == handle) {
				this.userCerts.remove(c);

				// 현재 사용중인 인증서 변수를 초기화
				this.assignCurrent(null);
				String path = c.getFilePath();
				File dir = new File(path);
				File[] files = dir.listFiles();
				for (int i = 0, size = files.length; i < size; i++) {
					if (!files[i].delete()) {
						throw new IOException(decodeString(-13418, -7705));
					}
				}
				if (!dir.delete()) {
					throw new IOException(decodeString(-13401, -18057));
				}
				return;
			}
		}
	}

	/**
	 * 앱 데이터 경로에서 사용자 인증서를 조회하여 userCerts 변수에 저장한다.
	 * @param context
	 * @throws Exception
	 */
	@Deprecated
	private void loadCertsFromAppData(Context context) throws Exception {
		loadUserCertsFromDir(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir);
	}

	/**
	 * CA 인증서를 등록한다.<br/>
	 * 이미 등록된 root 인증서를 기반으로 CA 인증서를 설정하고,<br/>
	 * 등록된 CA 인증서를 기반으로 userCerts 정보를 갱신한다.
	 *
	 * @param ca Cert object
	 * @throws USToolkitException
	 * @throws NullPointerException
	 * @throws CertificateException
	 */
	private void registerCACert(Cert ca) throws USToolkitException, NullPointerException, CertificateException
	{
		CertToolkitMgr.getInstance().certSetCACert(ca.getBSignCert());

		this.caCerts.add(ca);

		String strAKI = ca.getAuthorityKeyIdentifier();
		Iterator<Cert> iter = this.rootCerts.iterator();

		while (iter.hasNext()) {
			Cert root = iter.next();
			if (strAKI.equals(root.getSubjectKeyIdentifier())) {
				ca.setRootCACert(root);
			}
		}

		iter = this.userCerts.iterator();

		while (iter.hasNext()) {
			Cert user = iter.next();
			if (user.getAuthorityKeyIdentifier().equals(ca.getSubjectKeyIdentifier())) {
				user.setCACert(ca);
				user.setRootCACert(ca.getRootCACert());
			}
		}
	}

	/**
	 * 인증서 파일을 읽어 타입에 맞는 리스트에 추가한다.
	 * @param certFile 인증서 파일
	 * @param certType 인증서 타입 (1: 루트, 2: CA, 3: 사용자)
	 * @throws Exception
	 */
	private void loadCertFile(File certFile, int certType) throws Exception {
		if (certFile == null) {
			throw new NullPointerException(decodeString(-13396, 16845));
		}

		byte[] certBytes = CertUtil.readFileToByteArray(certFile);

		Cert cert = new Cert(certFile.getParent(), certType);
		cert.setSignCertBytes(certBytes);
		cert.initCert();

		switch (certType) {
			case 1:
				if (CertToolkitMgr.getInstance().certSetTrustRootCACert(certBytes)) {
					this.rootCerts.add(cert);
				}
				else
					throw new Exception(decodeString(-13402, -22079));
				break;

			case 2:
				if (CertToolkitMgr.getInstance().certSetCACert(certBytes)) {
					this.caCerts.add(cert);
				}
				else
					throw new Exception(decodeString(-13417, -8286));
				break;

			case 3:
				String kmCertFilename = FileUtil.replaceFilenameWithoutExtension(certFile, Cert.CertType.User.getFileNames()[2]);
				File kmCertFile = new File(kmCertFilename);

				if (kmCertFile.exists() && kmCertFile.isFile()) {
					cert.setKMCertBytes(CertUtil.readFileToByteArray(new File(kmCertFilename)));
				}

				this.userCerts.add(cert);
				break;

			default:
				return;
		}
	}

	/**
	 * 사용자 인증서를 저장할 디렉토리를 만든다.<br/>
	 * 디렉토리가 이미 존재하면 수정 시각을 갱신하고,<br/>
	 * 같은 경로의 인증서를 사용자 인증서 리스트에서 삭제한다.
	 *
	 * @param directory 인증서를 저장할 디렉토리 정보 File object
	 * @return 항상 true
	 */
	private boolean prepareCertDir(File directory)
	{
		if (!directory.exists()) {
			directory.mkdirs();
			return true;
		}

		directory.setLastModified(System.currentTimeMillis());
		Iterator<Cert> iter = this.userCerts.iterator();
		while (iter.hasNext()) {
			Cert cert = iter.next();
			if (cert.getFilePath().equalsIgnoreCase(directory.getAbsolutePath())) {
				this.userCerts.remove(cert);
				break;
			}
		}

		return true;
	}

	/**
	 * 인증서와 개인키 파일들을 디스크에 저장한다.
	 *
	 * @param directory 각 파일이 저장될 디렉토리 정보 File object
	 * @param signCert 서명 인증서
	 * @param signPriKey 서명 개인키
	 * @param kmCert 키관리 인증서
	 * @param kmPriKey 키관리 개인키
	 * @param prikeyType 개인키 암호화 타입
	 * @param versionOfPriKey 개인키 버전
	 * @return 저장 성공 여부
	 */
	private boolean writeCertFiles(File directory, byte[] signCert, byte[] signPriKey,
								   byte[] kmCert, byte[] kmPriKey,
								   Cert.EncType prikeyType, int versionOfPriKey)
	{
		try {
			String certFileName = FileUtil.makeName(Cert.CertType.User.getFileNames()[0],
													Cert.CertType.User.getExtensionNames()[0]);

			String kmCertFileName = FileUtil.makeName(Cert.CertType.User.getFileNames()[2],
													  Cert.CertType.User.getExtensionNames()[0]);

			if (signCert != null) {
				CertUtil.writeFile(new File(directory, certFileName), signCert);
			}

			if (kmCert != null) {
				CertUtil.writeFile(new File(directory, kmCertFileName), kmCert);
			}

			switch (prikeyType) {
				case Default: {
					if (signPriKey != null) {
						String priKeyFileName = FileUtil.makeName(Cert.CertType.User.getFileNames()[1],
																  prikeyType.getExtensionName()[0]);
						CertUtil.writeFile(new File(directory, priKeyFileName), signPriKey);
					}

					if (kmPriKey != null) {
						String kmPriKeyFileName = FileUtil.makeName(Cert.CertType.User.getFileNames()[3],
																	prikeyType.getExtensionName()[0]);
						CertUtil.writeFile(new File(directory, kmPriKeyFileName), kmPriKey);
					}
					return true;
				}
				case FingerPrint: {
					if (versionOfPriKey < 0) {
						return false;
					}

					if (signPriKey != null) {
						String priKeyFileName = FileUtil.makeName(Cert.CertType.User.getFileNames()[1],
																  versionOfPriKey, prikeyType.getExtensionName()[0]);
						CertUtil.writeFile(new File(directory, priKeyFileName), signPriKey);
					}

					if (kmPriKey != null) {
						String kmPriKeyFileName = FileUtil.makeName(Cert.CertType.User.getFileNames()[3],
																	versionOfPriKey, prikeyType.getExtensionName()[0]);
						CertUtil.writeFile(new File(directory, kmPriKeyFileName), kmPriKey);
					}
					return true;
				}
				case FingerPrintRecovery: {
					if (versionOfPriKey < 0) {
						return false;
					}

					if (signPriKey != null) {
						String priKeyFileName = FileUtil.makeName(Cert.CertType.User.getFileNames()[1],
																  prikeyType.getExtensionName()[0]);
						CertUtil.writeFile(new File(directory, priKeyFileName), signPriKey);
					}

					if (kmPriKey != null) {
						String kmPriKeyFileName = FileUtil.makeName(Cert.CertType.User.getFileNames()[3],
																	prikeyType.getExtensionName()[0]);
						CertUtil.writeFile(new File(directory, kmPriKeyFileName), kmPriKey);
					}
					return true;
				}
				default:
					return false;
			}
		}
		catch (NullPointerException ex) {
			ZLog.exception(null, tag, ex.toString());
		}
		catch (Exception ex) {
			ZLog.exception(null, tag, ex.toString());
		}

		return false;
	}

	/**
	 * 인증서와 서명 개인키를 저장한다.
	 *
	 * @param certPath 인증서가 저장될 경로
	 * @param certBytes 서명 인증서
	 * @param prikeyBytes 서명 개인키
	 * @return 저장 성공 여부
	 */
	private boolean saveCertAndEncPrikey(String certPath, byte[] certBytes, byte[] prikeyBytes)
	{
		try {
			createUserCertFiles(certPath, certBytes, prikeyBytes, null, null);
			return true;
		}
		catch (Exception ex) {
			ZLog.exception(null, tag, ex.toString());
		}
		return false;
	}

	/**
	 * 현재 리스트 타입과 로딩 모드에 따라 인증서를 반환한다.
	 * @param index 인덱스
	 * @return 인증서 byte[] 객체
	 */
	private byte[] signCertAt(int index) {
		switch (this.listType) {
			case 1:
				return this.rootCerts.get(index).getBSignCert();
			case 2:
				return this.caCerts.get(index).getBSignCert();
			case 3:
				if (this.listMode == 16) {
					return this.userCerts.get(index).getBSignCert();
				}
				if (this.listMode == 2) {
					Iterator<Cert> iter = userCerts.iterator();
					int idx = 0;

					while (iter.hasNext()) {
						Cert cert = iter.next();
						if (cert.getBKMCert() != null) {
							if (index == idx) {
								return cert.getBKMCert();
							}
							idx++;
						}
					}
				}
				return null;
			default:
				return null;
		}
	}

	/**
	 * 현재 리스트 타입과 로딩 모드에 따라 개인키 정보를 반환한다.
	 * @param index 인덱스
	 * @return 인증서 개인키 정보가 저장된 byte[] 객체
	 */
	private byte[] encPriKeyAt(int index) {
		switch (this.listType) {
			case 1:
				return this.rootCerts.get(index).getBSignPriKey();
			case 2:
				return this.caCerts.get(index).getBSignPriKey();
			case 3:
				if (this.listMode == 16) {
					return this.userCerts.get(index).getBSignPriKey();
				}
				if (this.listMode == 2) {
					Iterator<Cert> iter = userCerts.iterator();
					int idx = 0;

					while (iter.hasNext()) {
						Cert cert = iter.next();
						if (cert.getBKMCert() != null) {
							if (index == idx) {
								return cert.getBKMPriKey();
							}
							idx++;
						}
					}
				}
				return null;
			default:
				return null;
		}
	}

	@Deprecated
	private String[] storagePaths() {
		return SystemAccess.findStoragePaths();
	}

	/**
	 * 메모리 인증서 리스트에서 Cert 객체를 반환한다.
	 * @param index memoryCerts 인덱스
	 * @return Cert 객체
	 */
	private Cert memoryCertAt(int index) {
		return this.memoryCerts.get(index);
	}

	/**
	 * 인코딩된 문자열 테이블에서 문자열을 꺼낸다.
	 */
	private static String decodeString(int id, int key) {
		int index = (id ^ 0xffffcba5) & 0xffff;
		if (decodedStrings[index] == null) {
			char[] cs = encodedStrings[index].toCharArray();
			int shift;
			switch (cs[0] & 0xff) {
				case 0: shift = 172; break;
				case 1: shift = 251; break;
				case 2: shift = 0; break;
				case 3: shift = 125; break;
				case 4: shift = 98; break;
				case 5: shift = 51; break;
				case 6: shift = 21; break;
				case 7: shift = 219; break;
				case 8: shift = 118; break;
				case 9: shift = 228; break;
				case 10: shift = 6; break;
				case 11: shift = 7; break;
				case 12: shift = 9; break;
				case 13: shift = 198; break;
				case 14: shift = 176; break;
				case 15: shift = 153; break;
				case 16: shift = 54; break;
				case 17: shift = 147; break;
				case 18: shift = 44; break;
				case 19: shift = 217; break;
				case 20: shift = 88; break;
				case 21: shift = 112; break;
				case 22: shift = 230; break;
				case 23: shift = 242; break;
				case 24: shift = 124; break;
				case 25: shift = 56; break;
				case 26: shift = 236; break;
				case 27: shift = 213; break;
				case 28: shift = 126; break;
				case 29: shift = 239; break;
				case 30: shift = 42; break;
				case 31: shift = 12; break;
				case 32: shift = 233; break;
				case 33: shift = 19; break;
				case 34: shift = 151; break;
				case 35: shift = 227; break;
				case 36: shift = 109; break;
				case 37: shift = 180; break;
				case 38: shift = 129; break;
				case 39: shift = 114; break;
				case 40: shift = 179; break;
				case 41: shift = 237; break;
				case 42: shift = 78; break;
				case 43: shift = 85; break;
				case 44: shift = 5; break;
				case 45: shift = 29; break;
				case 46: shift = 214; break;
				case 47: shift = 102; break;
				case 48: shift = 215; break;
				case 49: shift = 202; break;
				case 50: shift = 216; break;
				case 51: shift = 58; break;
				case 52: shift = 103; break;
				case 53: shift = 113; break;
				case 54: shift = 90; break;
				case 55: shift = 144; break;
				case 56: shift = 232; break;
				case 57: shift = 97; break;
				case 58: shift = 120; break;
				case 59: shift = 191; break;
				case 60: shift = 238; break;
				case 61: shift = 154; break;
				case 62: shift = 37; break;
				case 63: shift = 194; break;
				case 64: shift = 110; break;
				case 65: shift = 84; break;
				case 66: shift = 111; break;
				case 67: shift = 189; break;
				case 68: shift = 255; break;
				case 69: shift = 31; break;
				case 70: shift = 200; break;
				case 71: shift = 36; break;
				case 72: shift = 211; break;
				case 73: shift = 115; break;
				case 74: shift = 119; break;
				case 75: shift = 40; break;
				case 76: shift = 164; break;
				case 77: shift = 128; break;
				case 78: shift = 163; break;
				case 79: shift = 244; break;
				case 80: shift = 171; break;
				case 81: shift = 8; break;
				case 82: shift = 135; break;
				case 83: shift = 14; break;
				case 84: shift = 224; break;
				case 85: shift = 210; break;
				case 86: shift = 116; break;
				case 87: shift = 138; break;
				case 88: shift = 143; break;
				case 89: shift = 140; break;
				case 90: shift = 187; break;
				case 91: shift = 59; break;
				case 92: shift = 16; break;
				case 93: shift = 45; break;
				case 94: shift = 174; break;
				case 95: shift = 182; break;
				case 96: shift = 106; break;
				case 97: shift = 60; break;
				case 98: shift = 184; break;
				case 99: shift = 246; break;
				case 100: shift = 64; break;
				case 101: shift = 190; break;
				case 102: shift = 155; break;
				case 103: shift = 72; break;
				case 104: shift = 221; break;
				case 105: shift = 22; break;
				case 106: shift = 83; break;
				case 107: shift = 108; break;
				case 108: shift = 148; break;
				case 109: shift = 17; break;
				case 110: shift = 34; break;
				case 111: shift = 225; break;
				case 112: shift = 150; break;
				case 113: shift = 18; break;
				case 114: shift = 222; break;
				case 115: shift = 157; break;
				case 116: shift = 105; break;
				case 117: shift = 95; break;
				case 118: shift = 231; break;
				case 119: shift = 32; break;
				case 120: shift = 181; break;
				case 121: shift = 13; break;
				case 122: shift = 201; break;
				case 123: shift = 167; break;
				case 124: shift = 193; break;
				case 125: shift = 127; break;
				case 126: shift = 87; break;
				case 127: shift = 67; break;
				case 128: shift = 130; break;
				case 129: shift = 38; break;
				case 130: shift = 133; break;
				case 131: shift = 245; break;
				case 132: shift = 197; break;
				case 133: shift = 62; break;
				case 134: shift = 218; break;
				case 135: shift = 92; break;
				case 136: shift = 10; break;
				case 137: shift = 188; break;
				case 138: shift = 33; break;
				case 139: shift = 195; break;
				case 140: shift = 41; break;
				case 141: shift = 71; break;
				case 142: shift = 25; break;
				case 143: shift = 2; break;
				case 144: shift = 165; break;
				case 145: shift = 158; break;
				case 146: shift = 27; break;
				case 147: shift = 66; break;
				case 148: shift = 196; break;
				case 149: shift = 183; break;
				case 150: shift = 137; break;
				case 151: shift = 223; break;
				case 152: shift = 132; break;
				case 153: shift = 229; break;
				case 154: shift = 131; break;
				case 155: shift = 4; break;
				case 156: shift = 96; break;
				case 157: shift = 82; break;
				case 158: shift = 168; break;
				case 159: shift = 243; break;
				case 160: shift = 70; break;
				case 161: shift = 94; break;
				case 162: shift = 141; break;
				case 163: shift = 101; break;
				case 164: shift = 162; break;
				case 165: shift = 169; break;
				case 166: shift = 209; break;
				case 167: shift = 26; break;
				case 168: shift = 100; break;
				case 169: shift = 28; break;
				case 170: shift = 73; break;
				case 171: shift = 77; break;
				case 172: shift = 185; break;
				case 173: shift = 20; break;
				case 174: shift = 208; break;
				case 175: shift = 1; break;
				case 176: shift = 173; break;
				case 177: shift = 50; break;
				case 178: shift = 69; break;
				case 179: shift = 122; break;
				case 180: shift = 247; break;
				case 181: shift = 235; break;
				case 182: shift = 63; break;
				case 183: shift = 192; break;
				case 184: shift = 146; break;
				case 185: shift = 89; break;
				case 186: shift = 248; break;
				case 187: shift = 250; break;
				case 188: shift = 175; break;
				case 189: shift = 166; break;
				case 190: shift = 117; break;
				case 191: shift = 46; break;
				case 192: shift = 241; break;
				case 193: shift = 11; break;
				case 194: shift = 48; break;
				case 195: shift = 199; break;
				case 196: shift = 149; break;
				case 197: shift = 152; break;
				case 198: shift = 145; break;
				case 199: shift = 53; break;
				case 200: shift = 226; break;
				case 201: shift = 240; break;
				case 202: shift = 212; break;
				case 203: shift = 205; break;
				case 204: shift = 30; break;
				case 205: shift = 252; break;
				case 206: shift = 74; break;
				case 207: shift = 121; break;
				case 208: shift = 254; break;
				case 209: shift = 68; break;
				case 210: shift = 220; break;
				case 211: shift = 139; break;
				case 212: shift = 35; break;
				case 213: shift = 156; break;
				case 214: shift = 159; break;
				case 215: shift = 203; break;
				case 216: shift = 161; break;
				case 217: shift = 186; break;
				case 218: shift = 206; break;
				case 219: shift = 43; break;
				case 220: shift = 91; break;
				case 221: shift = 123; break;
				case 222: shift = 253; break;
				case 223: shift = 3; break;
				case 224: shift = 76; break;
				case 225: shift = 104; break;
				case 226: shift = 61; break;
				case 227: shift = 55; break;
				case 228: shift = 47; break;
				case 229: shift = 107; break;
				case 230: shift = 207; break;
				case 231: shift = 24; break;
				case 232: shift = 177; break;
				case 233: shift = 136; break;
				case 234: shift = 52; break;
				case 235: shift = 93; break;
				case 236: shift = 80; break;
				case 237: shift = 178; break;
				case 238: shift = 249; break;
				case 239: shift = 170; break;
				case 240: shift = 39; break;
				case 241: shift = 75; break;
				case 242: shift = 99; break;
				case 243: shift = 65; break;
				case 244: shift = 15; break;
				case 245: shift = 79; break;
				case 246: shift = 86; break;
				case 247: shift = 23; break;
				case 248: shift = 49; break;
				case 249: shift = 57; break;
				case 250: shift = 81; break;
				case 251: shift = 142; break;
				case 252: shift = 134; break;
				case 253: shift = 234; break;
				case 254: shift = 204; break;
				default: shift = 160; break;
			}
			int low = (key & 0xff) - shift;
			if (low < 0) {
				low += 256;
			}
			int high = ((key & 0xffff) >>> 8) - shift;
			if (high < 0) {
				high += 256;
			}
			for (int i = 0; i < cs.length; i++) {
				char c = cs[i];
				if (i % 2 == 0) {
					low = ((cs[i] = (char) (c ^ low)) ^ (low >>> 3 | low << 5)) & 0xff;
				} else {
					high = ((high << 5 | high >>> 3) ^ (cs[i] = (char) (c ^ high))) & 0xff;
				}
			}
			decodedStrings[index] = new String(cs).intern();
		}
		return decodedStrings[index];
	}

	/**
	 * 외부 저장소에서 사용자 인증서를 조회하여 userCerts 변수에 저장한다.<br/>
	 * 인증서 디렉토리는 최근 수정된 순서로 처리한다.
	 * @throws Exception
	 */
	@Deprecated
	private void loadCertsFromExternalStorage() throws Exception
	{
		String[] paths = { Environment.getExternalStorageDirectory().getCanonicalPath() };

		for (String path : paths) {
			File dir = new File(path + decodeString(-13425, -533));

			try {
				File[] userpaths = dir.listFiles();

				for (int i = 0; i < userpaths.length; i++) {
					File subpath = new File(userpaths[i], decodeString(-13438, 5561));

					if (!subpath.exists()) {
						continue;
					}

					File[] subfolders = subpath.listFiles();
					Vector<File> certTimeStampDirs = new Vector<File>();

					// 최근 수정된 디렉토리가 앞에 오도록 정렬
					for (int k = 0; k < subfolders.length; k++) {
						File subfolder = subfolders[k];

						if (subfolder.isFile() || certTimeStampDirs.contains(subfolder)) {
							continue;
						}

						if (certTimeStampDirs.size() == 0) {
							certTimeStampDirs.add(0, subfolder);
							continue;
						}

						boolean inserted = false;
						for (int j = 0; j < certTimeStampDirs.size(); j++) {
							File dirItem = certTimeStampDirs.get(j);
							if (subfolder.lastModified() > dirItem.lastModified()) {
								certTimeStampDirs.add(j, subfolder);
								inserted = true;
								break;
							}
						}

						if (!inserted) {
							certTimeStampDirs.add(certTimeStampDirs.size(), subfolder);
						}
					}

					Iterator<File> dirIter = certTimeStampDirs.iterator();
					while (dirIter.hasNext()) {
						File subfolder = dirIter.next();
						if (subfolder.isFile()) {
							continue;
						}

						boolean foundCertDir = false;
						Iterator<Cert> iter = this.userCerts.iterator();
						while (iter.hasNext()) {
							Cert cert = iter.next();
							if (subfolder.getAbsolutePath().equals(cert.getFilePath())) {
								foundCertDir = true;
								break;
							}
						}

						if (foundCertDir) {
							continue;
						}

						// 서명 인증서 획득.
						byte[] signCert = null;
						File signCertFile = new File(subfolder, decodeString(-13434, -9686));
						if (signCertFile.exists()) {
							signCert = CertUtil.readFileToByteArray(signCertFile);
						}

						// 키관리 인증서 획득.
						File KMCertFile = new File(subfolder, decodeString(-13405, -3622));
						byte[] KMCert = KMCertFile.exists() ? CertUtil.readFileToByteArray(KMCertFile) : null;

						Cert cert = new Cert(subfolder.getAbsolutePath(), 3);
						if (signCert != null) {
							cert.setSignCertBytes(signCert);
							cert.setKMCertBytes(KMCert);
							cert.initCert();
							this.userCerts.add(cert);
						}
					}
				}
			} catch (NullPointerException ex) {
				ZLog.exception(null, this.tag, ex.toString());
			} catch (Exception ex) {
				ZLog.exception(null, this.tag, ex.toString());
			}
		}
	}

	/**
	 * handle 에 해당하는 사용자 인증서의 지문 개인키 파일을 삭제한다.
	 * @param handle 인증서 Cert object의 handle
	 * @throws IOException
	 */
	private void deleteFingerPrintPrikeys(long handle) throws IOException {
		Iterator<Cert> iter = this.userCerts.iterator();
		while (iter.hasNext()) {
			Cert cert = iter.next();
			if (cert.getHCertObj() == handle) {
				File[] files = new File(cert.getFilePath()).listFiles();
				for (int i = 0, size = files.length; i < size; i++) {
					File file = files[i];
					if (Cert.EncType.FingerPrint.getExtensionName()[0]
							.compareToIgnoreCase(FileUtil.parseExtension(file.getName())) == 0) {
						if (!file.delete()) {
							throw new IOException(decodeString(-13378, -23640));
						}
					}
				}
				return;
			}
		}
	}

	@Deprecated
	private void loadCaCertsFromContext(Context context) throws Exception {
		loadCaCertsFromDir(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir);
	}

	/**
	 * 인증서에 대한 정보를 보유한 Cert 객체를 삭제한다.<br/>
	 * 파일 모드이면 디스크에서, 메모리 모드이면 리스트에서 삭제한다.
	 * @param cert 삭제할 Cert 객체
	 * @throws IOException
	 */
	private void removeCert(Cert cert) throws IOException
	{
		if (Cert.Mode.File == cert.getMode()) {
			this.removeCertFiles(cert.getHCertObj());
		}
		if (Cert.Mode.Memory == cert.getMode()) {
			this.removeCertFromList(cert);
		}
	}

	/**
	 * 지정된 경로의 하위 디렉토리에서 CA 인증서를 조회하여 caCerts 변수에 저장한다.
	 * @param path 조회할 경로
	 * @throws Exception
	 */
	private void loadCaCertsFromDir(String path) throws Exception {
		File file = new File(path + decodeString(-13395, 21656));
		File file1 = new File(path + decodeString(-13429, -2516));
		File certDir = new File(path + decodeString(-13391, -12247));

		try {
			File[] paths = certDir.listFiles();

			for (int i = 0, k = paths.length; i < k; i++) {
				File usersubpath = paths[i];
				if (usersubpath.equals(file) || usersubpath.equals(file1)) continue;

				if (!usersubpath.isDirectory()) continue;

				File[] certpaths = usersubpath.listFiles();

				for (int j = 0, k1 = certpaths.length; j < k1; j++) {
					File certFile = certpaths[j];

					if (certFile.isDirectory()) continue;

					if (!certFile.getName().endsWith(decodeString(-13440, -20902))
							&& !certFile.getName().endsWith(decodeString(-13432, 20887))) {
						continue;
					}

					try {
						byte[] caCertBytes = CertUtil.readFileToByteArray(certFile);
						CertToolkitMgr.getInstance().certSetCACert(caCertBytes);

						Cert caCert = new Cert(usersubpath.getAbsolutePath(), 2);
						caCert.setSignCertBytes(caCertBytes);
						caCert.initCert();

						caCerts.add(caCert);
					} catch (Exception e) {}
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * 지정된 경로에서 사용자 인증서를 조회하여 userCerts 변수에 저장한다.
	 * @param path 조회할 경로
	 * @param root 루트 디렉토리명
	 * @throws Exception
	 */
	@Deprecated
	private void loadUserCertsFromPath(String path, String root) throws Exception {
		File dir;

		if (!path.endsWith(root)) {
			dir = FileUtil.findDirFile(path, root);
		} else {
			dir = new File(path);
		}

		if (dir == null || !dir.exists())
			throw new Exception();

		String[] names = Cert.CertType.CA.getDirNames();

		for (int i = 0, k = names.length; i < k; i++) {
			File file = FileUtil.findDirFile(dir.getAbsolutePath(), names[i]);

			if (file == null || !file.exists() || !file.isDirectory()) continue;

			File subpath = FileUtil.findDirFile(file.getAbsolutePath(), Cert.CertType.User.getDirNames()[0]);

			if (subpath == null || !subpath.exists() || !subpath.isDirectory()) continue;

			File[] userpaths = subpath.listFiles();
			for (int j = 0; j < userpaths.length; j++) {
				File userpath = userpaths[j];
				if (!userpath.exists() || !userpath.isDirectory()) continue;

				File[] certpaths = userpath.listFiles();
				for (int index = 0; index < certpaths.length; index++) {
					File certfile = certpaths[index];

					if (!certfile.exists() || !certfile.isFile()) continue;

					String shortName = FileUtil.makeName(Cert.CertType.User.getFileNames()[0],
														 Cert.CertType.User.getExtensionNames()[0]);
					if (certfile.getName().compareToIgnoreCase(shortName) == 0) {
						loadCertFile(certfile, Cert.CertType.User.getCode());
					}
				}
			}
		}
	}

	/**
	 * 지정된 경로에서 CA 인증서를 조회하여 caCerts 변수에 저장한다.
	 * @param path 조회할 경로
	 * @param root 루트 디렉토리명
	 * @throws Exception
	 */
	@Deprecated
	private void loadCaCertsFromPath(String path, String root) throws Exception {
		File dir;

		if (!path.endsWith(root)) {
			dir = FileUtil.findDirFile(path, root);
		} else {
			dir = new File(path);
		}

		if (dir == null || !dir.exists())
			throw new Exception(decodeString(-13382, 22737));

		String[] names = Cert.CertType.CA.getDirNames();
		for (int i = 0, l = names.length; i < l; i++) {
			String name = names[i];

			if (name == null) continue;

			File file = FileUtil.findDirFile(dir.getAbsolutePath(), name);

			if (file == null || !file.exists() || !file.isDirectory()) continue;

			File[] paths = file.listFiles();
			for (int j = 0; j < paths.length; j++) {
				File path1 = paths[j];

				if (path1 == null || !path1.exists() || !path1.isFile()) continue;

				String ext = FileUtil.parseExtension(path1.getName());
				if (ext != null) {
					String[] extnames = Cert.CertType.CA.getExtensionNames();
					for (int index = 0, k1 = extnames.length; index < k1; index++) {
						String extname = extnames[index];

						if (extname == null) continue;

						if (ext.compareToIgnoreCase(extname) == 0) {
							loadCertFile(path1, Cert.CertType.CA.getCode());
						}
					}
				}
			}
		}
	}

	/**
	 * 지정된 경로에서 루트 인증서를 조회하여 rootCerts 변수에 저장한다.
	 * @param path 조회할 경로
	 * @param root 루트 디렉토리명
	 * @throws Exception
	 */
	@Deprecated
	private void loadRootCertsFromPath(String path, String root) throws Exception {
		File dir;

		if (!path.endsWith(root)) {
			dir = FileUtil.findDirFile(path, root);
		} else {
			dir = new File(path);
		}

		if (dir == null || !dir.exists())
			throw new Exception(decodeString(-13379, 1221));

		String[] names = Cert.CertType.RootCA.getDirNames();
		for (int i = 0, l = names.length; i < l; i++) {
			String name = names[i];

			if (name == null) continue;

			File file = FileUtil.findDirFile(dir.getAbsolutePath(), name);

			if (file == null || !file.exists() || !file.isDirectory()) continue;

			File[] paths = file.listFiles();
			for (int j = 0; j < paths.length; j++) {
				File path1 = paths[j];

				if (path1 == null || !path1.exists() || !path1.isFile()) continue;

				String ext = FileUtil.parseExtension(path1.getName());
				if (ext != null) {
					String[] extnames = Cert.CertType.RootCA.getExtensionNames();
					for (int index = 0, k1 = extnames.length; index < k1; index++) {
						String extname = extnames[index];

						if (extname == null) continue;

						if (ext.compareToIgnoreCase(extname) == 0) {
							loadCertFile(path1, Cert.CertType.RootCA.getCode());
						}
					}
				}
			}
		}
	}

	/**
	 * 사용자 인증서를 로딩 모드에 맞는 리스트에 저장한다.<br/>
	 * 파일 모드에서 이미 등록된 인증서는 삭제 후 다시 저장한다.
	 *
	 * @param cert 등록할 Cert 객체
	 * @return 저장 여부
	 */
	private boolean storeUserCert(Cert cert) {
		switch (cert.getMode()) {
			case Memory:
				return this.memoryCerts.add(cert);
			case File:
				if (containsCert(cert)) {
					removeCertFromList(cert);
				}
				return this.userCerts.add(cert);
			default:
				return false;
		}
	}

	/**
	 * 지문 인증서의 복구용 개인키를 저장한다.
	 * @param cert 지문 인증서
	 * @param signPriKeyForRecovery 복구용 서명 개인키
	 * @param kmPriKeyForRecovery 복구용 키관리 개인키
	 * @return 지문 인증서가 아니면 false
	 * @throws Exception
	 */
	private boolean recoverFingerPrintCert(Cert cert, byte[] signPriKeyForRecovery, byte[] kmPriKeyForRecovery) throws Exception {
		if (Cert.EncType.FingerPrint != cert.getEncType()) {
			return false;
		}

		File certPath = new File(cert.getFilePath());
		prepareCertDir(certPath);
		writeCertFiles(certPath, null, signPriKeyForRecovery, null, kmPriKeyForRecovery, Cert.EncType.FingerPrintRecovery, 0);

		this.userCerts.add(0, cert);
		sortByCommonName();

		return true;
	}

	/**
	 * 모든 저장소 경로에서 CA 인증서를 조회하여 caCerts 변수에 저장한다.
	 * @throws Exception
	 */
	@Deprecated
	private void loadCaCertsFromAllStorage() throws Exception
	{
		String[] arr = this.storagePaths();
		for (int i = 0, l = arr.length; i < l; i++) {
			this.loadCaCertsFromDir(arr[i]);
		}
	}

	@Deprecated
	private void loadCaCertSubDirsFromContext(Context context) throws Exception {
		loadCaCertSubDirs(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir);
	}

	/**
	 * 내부적으로 사용한다.<br/>
	 * 현재 인증서를 설정한다.
	 * @param cert 현재 설정할 Cert 객체
	 */
	private void assignCurrent(Cert cert) {
		this.currentCert = cert;
	}

	/**
	 * 지정된 경로의 하위 디렉토리에서 CA 인증서를 조회하여 caCerts 변수에 저장한다.
	 * @param path 조회할 경로
	 * @throws Exception
	 */
	private void loadCaCertSubDirs(String path) throws Exception {
		File dir = new File(path + decodeString(-13398, -10540));

		try {
			File[] paths = dir.listFiles();

			for (int i = 0, l = paths.length; i < l; i++) {
				File file = paths[i];

				if (file.equals(dir)) {
					continue;
				}

				if (!file.isDirectory()) {
					continue;
				}

				File[] subPaths = file.listFiles();

				for (int j = 0; j < subPaths.length; j++) {
					File crtFile = subPaths[j];

					if (crtFile.isDirectory()) {
						continue;
					}

					if (!crtFile.getName().endsWith(decodeString(-13394, -27195))
							&& !crtFile.getName().endsWith(decodeString(-13390, -30052))) {
						continue;
					}

					if (!crtFile.getName().contains(decodeString(-13400, 13403))) {
						continue;
					}

					try {
						byte[] caCertBytes = CertUtil.readFileToByteArray(crtFile);
						CertToolkitMgr.getInstance().certSetCACert(caCertBytes);

						Cert caCert = new Cert(file.getAbsolutePath(), 2);
						caCert.setSignCertBytes(caCertBytes);
						caCert.initCert();

						caCerts.add(caCert);
					} catch (Exception e) {}
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * 인증서 정보를 디스크에 저장한다.
	 * @param cert 저장할 Cert object
	 * @return 항상 false
	 * @throws Exception 인증서가 없거나, 암호화 타입이 맞지 않거나, 저장 경로가 없는 경우
	 */
	private boolean writeCertToDisk(Cert cert) throws Exception {
		if (cert == null) {
			throw new Exception(decodeString(-13389, 20383));
		}

		if (Cert.EncType.Default != cert.getEncType() &&
			Cert.EncType.FingerPrint != cert.getEncType()) {
			throw new Exception(decodeString(-13387, -15241));
		}

		File certPath = certDirectory(cert);
		if (certPath == null) {
			throw new Exception(decodeString(-13388, -3298));
		}

		if (!hasCertFiles(cert)) {
			certPath.mkdirs();
		}

		try {
			if (cert.getBSignCert() != null) {
				CertUtil.writeFile(new File(certPath, cert.getSignCertFilename()), cert.getBSignCert());
			}

			if (cert.getBKMCert() != null) {
				CertUtil.writeFile(new File(certPath, cert.getKMCertFilename()), cert.getBKMCert());
			}

			if (cert.getBSignPriKey() != null) {
				CertUtil.writeFile(new File(certPath, cert.getSignPrikeyFilename()), cert.getBSignPriKey());
			}

			if (cert.getBKMPriKey() != null) {
				CertUtil.writeFile(new File(certPath, cert.getKMPrikeyFilename()), cert.getBKMPriKey());
			}

			if (Cert.EncType.FingerPrint == cert.getEncType()) {

				if (cert.getBSignPriKeyForRecovery() != null) {
					CertUtil.writeFile(new File(certPath, cert.getSignPrikeyRecoveryFilename()), cert.getBSignPriKeyForRecovery());
				}

				if (cert.getBKMPriKeyForRecovery() != null) {
					CertUtil.writeFile(new File(certPath, cert.getKMPrikeyRecoveryFilename()), cert.getBKMPriKeyForRecovery());
				}
			}
			return false;
		} catch (IOException ex) {
			ZLog.exception(null, this.tag, ex.toString());
		}

		return false;
	}

	/**
	 * 모든 저장소 경로의 하위 디렉토리에서 CA 인증서를 조회하여 caCerts 변수에 저장한다.
	 * @throws Exception
	 */
	@Deprecated
	private void loadCaCertSubDirsFromAllStorage() throws Exception
	{
		String[] arr = this.storagePaths();
		for (int i = 0, l = arr.length; i < l; i++) {
			this.loadCaCertSubDirs(arr[i]);
		}
	}

	@Deprecated
	private void loadRootCertsFromContext(Context context) throws Exception {
		loadRootCertsFromDir(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir);
	}

	/**
	 * 인증서에서 AKI에 해당하는 SKI를 가지는 CA/루트 인증서를 찾아 연결한다.
	 * @param cert Cert 객체
	 */
	private void linkCrossCerts(Cert cert) {

		String strAKI = cert.getAuthorityKeyIdentifier();
		Iterator<Cert> iter = caCerts.iterator();

		while (iter.hasNext()) {
			Cert ca = iter.next();
			String sKI = ca.getSubjectKeyIdentifier();

			if (strAKI != null && strAKI.equals(sKI)) {
				cert.setCACert(ca);
				String sCrossCAAKI = ca.getAuthorityKeyIdentifier();
				Iterator<Cert> iter1 = rootCerts.iterator();

				while (iter1.hasNext()) {
					Cert root = iter1.next();
					String sCrossCASKI = root.getSubjectKeyIdentifier();

					if (sCrossCAAKI.equals(sCrossCASKI)) {
						cert.setRootCACert(root);
						ca.setRootCACert(root);
					}
				}
			}
		}
	}

	/**
	 * 지정된 경로에서 루트 인증서를 조회하여 rootCerts 변수에 저장한다.
	 * @param path 조회할 경로
	 * @throws Exception
	 */
	private void loadRootCertsFromDir(String path) throws Exception {
		File dir = new File(path + decodeString(-13428, -20768));

		try {
			if (dir.listFiles() == null) {
				return;
			}

			File[] paths = dir.listFiles();
			for (int i = 0, l = paths.length; i < l; i++) {
				File file = paths[i];

				if (!file.getName().endsWith(decodeString(-13394, -27195))
						&& !file.getName().endsWith(decodeString(-13390, -30052))) {
					continue;
				}

				if (!file.getName().contains(decodeString(-13436, -3133))) {
					continue;
				}

				byte[] certBytes = CertUtil.readFileToByteArray(file);
				Cert cert = new Cert(dir.getAbsolutePath(), 1);
				cert.setSignCertBytes(certBytes);
				cert.initCert();
				if (!CertToolkitMgr.getInstance().certSetTrustRootCACert(certBytes)) {
					throw new Exception(decodeString(-13426, -30478));
				}
				rootCerts.add(cert);
			}
		} catch (Exception e) {}
	}

	/**
	 * 지정된 경로들과 루트명으로 인증서를 조회하여 리스트를 다시 구성한다.
	 * @param path 조회할 경로
	 * @param root 루트 디렉토리명
	 * @throws Exception
	 */
	@Deprecated
	private void reloadCertsFromPath(String path, String root) throws Exception
	{
		if (this.rootCerts.isEmpty()) {
			this.loadRootCertsFromPath(path, root);
			this.loadRootCertsFromAllStorage();
		}
		if (this.caCerts.isEmpty()) {
			this.loadCaCertsFromPath(path, root);
			this.loadCaCertSubDirsFromAllStorage();
		}

		this.userCerts.removeAllElements();

		this.loadUserCertsFromPath(path, root);

		this.sortByCommonName();
		this.refreshCertDirs();
	}

	/**
	 * 인증서 파일이 저장된 디렉토리에 파일이 있는지 확인한다.
	 * @param cert Cert 객체
	 * @return 디렉토리에 파일이 하나 이상 있으면 true
	 */
	private boolean hasCertFiles(Cert cert) {

		if (cert == null) return false;
		File certPath = certDirectory(cert);
		if (certPath != null) {
			if (certPath.exists()) {
				File[] certFiles = certPath.listFiles();

				if (certFiles == null) return false;
				return certFiles.length > 0;
			}
		}
		return false;
	}

	/**
	 * 모든 저장소 경로에서 루트 인증서를 조회하여 rootCerts 변수에 저장한다.
	 * @throws Exception
	 */
	@Deprecated
	private void loadRootCertsFromAllStorage() throws Exception
	{
		String[] arr = this.storagePaths();
		for (int i = 0, l = arr.length; i < l; i++) {
			this.loadRootCertsFromDir(arr[i]);
		}
	}

	@Deprecated
	private void loadTrustCertsFromContext(Context context) throws Exception {
		loadTrustCertsFromDir(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir);
	}

	/**
	 * 지정된 경로의 두 디렉토리에서 신뢰 루트 인증서를 조회하여 rootCerts 변수에 저장한다.
	 * @param path 지정된 경로
	 * @throws Exception
	 */
	private void loadTrustCertsFromDir(String path) throws Exception {
		String[] dirNames = { decodeString(-13420, 10921), decodeString(-13386, -21295) };

		for (int i = 0; i < 2; i++) {
			File dir = new File(path + dirNames[i]);
			try {
				File[] paths = dir.listFiles();

				for (int j = 0, l1 = paths.length; j < l1; j++) {
					File file = paths[j];

					if (!file.getName().endsWith(decodeString(-13394, -27195))
							&& !file.getName().endsWith(decodeString(-13390, -30052))) {
						continue;
					}

					byte[] certBytes = CertUtil.readFileToByteArray(file);
					Cert cert = new Cert(dir.getAbsolutePath(), 1);
					cert.setSignCertBytes(certBytes);
					cert.initCert();
					if (!CertToolkitMgr.getInstance().certSetTrustRootCACert(certBytes)) {
						throw new Exception(decodeString(-13393, 4176));
					}
					rootCerts.add(cert);
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * 인증서를 로딩 모드와 타입에 맞는 리스트에서 삭제한다.
	 * @param cert 삭제할 Cert 객체
	 * @return 삭제 여부
	 */
	private boolean removeCertFromList(Cert cert) {
		Iterator<Cert> iter;
		if (Cert.Mode.Memory == cert.getMode()) {
			iter = this.memoryCertList().iterator();
			while (iter.hasNext()) {
				Cert c = iter.next();
				if (c.equals(cert)) {
					return this.memoryCerts.removeElement(c);
				}
			}
			return false;
		}

		switch (cert.getCertType()) {
			case 1:
				iter = this.rootCerts.iterator();
				while (iter.hasNext()) {
					Cert c = iter.next();
					if (c.equals(cert)) {
						return this.rootCerts.removeElement(c);
					}
				}
				return false;

			case 2:
				iter = this.caCerts.iterator();
				while (iter.hasNext()) {
					Cert c = iter.next();
					if (c.equals(cert)) {
						return this.caCerts.removeElement(c);
					}
				}
				return false;

			case 3:
				iter = this.refreshUserCerts().iterator();
				while (iter.hasNext()) {
					Cert c = iter.next();
					if (c.equals(cert)) {
						return this.userCerts.removeElement(c);
					}
				}
				return false;

			default:
				return false;
		}
	}

	/**
	 * 모든 저장소 경로에서 신뢰 루트 인증서를 조회하여 rootCerts 변수에 저장한다.
	 * @throws Exception
	 */
	@Deprecated
	private void loadTrustCertsFromAllStorage() throws Exception
	{
		String[] arr = this.storagePaths();
		for (int i = 0, l = arr.length; i < l; i++) {
			this.loadTrustCertsFromDir(arr[i]);
		}
	}

	@Deprecated
	private void reloadAllFromContext(Context context) throws Exception
	{
		if (this.rootCerts.isEmpty()) {
			this.loadTrustCertsFromContext(context);
			this.loadRootCertsFromContext(context);
		}
		if (this.caCerts.isEmpty()) {
			this.loadCaCertsFromContext(context);
			this.loadCaCertSubDirsFromContext(context);
		}

		this.userCerts.removeAllElements();

		this.loadCertsFromAppData(context);

		this.sortByCommonName();
		this.refreshCertDirs();
	}

	/**
	 * 지정된 디렉토리의 파일을 삭제하고, 그 디렉토리의 인증서를 사용자 인증서 리스트에서 삭제한다.
	 *
	 * @param dir 삭제할 인증서 정보가 있는 디렉토리
	 * @throws IOException
	 */
	private void deleteCertDirFiles(String dir) throws IOException {
		Iterator<Cert> iter = this.userCerts.iterator();
		while (iter.hasNext()) {
			Cert cert = iter.next();
			if (!new File(dir).getAbsolutePath().equalsIgnoreCase(cert.getFilePath())) {
				continue;
			}

			this.userCerts.remove(cert);
			this.assignCurrent(null);
			File certDir = new File(dir);
			File[] files = certDir.listFiles();
			for (int i = 0, size = files.length; i < size; i++) {
				if (!files[i].delete()) {
					throw new IOException(decodeString(-13378, -23640));
				}
			}
			if (!certDir.delete()) {
				throw new IOException(decodeString(-13430, -9105));
			}
			return;
		}
	}

	@Deprecated
	private void reloadAllStorage() throws Exception
	{
		if (this.rootCerts.isEmpty()) {
			this.loadTrustCertsFromAllStorage();
			this.loadRootCertsFromAllStorage();
		}
		if (this.caCerts.isEmpty()) {
			this.loadCaCertsFromAllStorage();
			this.loadCaCertSubDirsFromAllStorage();
		}

		this.userCerts.removeAllElements();

		this.loadCertsFromAllStorage();

		this.sortByCommonName();
		this.refreshCertDirs();
	}

	/**
	 * 인증서 리스트를 다시 불러오고, 앱 데이터 경로의 인증서 파일을 메모리의 내용과 동기화한다.
	 * @param context Context 객체
	 */
	@Deprecated
	private void rebuildFromContext(Context context) {
		try {
			this.reloadAllStorage();
		} catch (Exception e) {
			ZLog.exception(null, this.tag, e.toString());
		}

		Vector<Cert> userCertList = this.refreshUserCerts();

		if (userCertList != null && userCertList.size() > 0) {
			try {
				Iterator<Cert> iter = userCertList.iterator();
				while (iter.hasNext()) {
					Cert cert = iter.next();
					if (cert == null) continue;

					String subjectDN = cert.getSubjectDN();
					String commonName = CertUtil.parseDN(subjectDN, "");
					String dataDir = context.getApplicationInfo().dataDir;
					File certDir = new File(dataDir + decodeString(-13424, -17123) + commonName
							+ decodeString(-13397, 24292) + subjectDN);

					if (certDir.exists()) {
						String[] files = certDir.list();

						if (files == null) continue;
						if (files.length <= 0) continue;

						// 메모리의 정보가 파일보다 최신이면 파일을 갱신한다
						if (cert.getBSignCert() != null && cert.getBSignCert().length > 0
								&& cert.getDateOfSignCert() > new File(certDir, decodeString(-13392, 1210)).lastModified()) {
							CertUtil.writeFile(new File(certDir, decodeString(-13392, 1210)), cert.getBSignCert());
						}

						if (cert.getBSignPriKey() != null && cert.getBSignPriKey().length > 0
								&& cert.getDateOfSignPrikey() > new File(certDir, decodeString(-13383, -22523)).lastModified()) {
							CertUtil.writeFile(new File(certDir, decodeString(-13383, -22523)), cert.getBSignPriKey());
						}

						if (cert.getBKMCert() != null && cert.getBKMCert().length > 0
								&& cert.getDateOfSignPrikey() > new File(certDir, decodeString(-13435, 15148)).lastModified()) {
							CertUtil.writeFile(new File(certDir, decodeString(-13435, 15148)), cert.getBKMCert());
						}

						if (cert.getBKMPriKey() != null && cert.getBKMPriKey().length > 0
								&& cert.getDateOfSignPrikey() > new File(certDir, decodeString(-13431, -12081)).lastModified()) {
							CertUtil.writeFile(new File(certDir, decodeString(-13431, -12081)), cert.getBKMPriKey());
						}
					} else {
						certDir.mkdirs();

						if (cert.getBSignCert() != null && cert.getBSignCert().length > 0) {
							CertUtil.writeFile(new File(certDir, decodeString(-13392, 1210)), cert.getBSignCert());
						}

						if (cert.getBSignPriKey() != null && cert.getBSignPriKey().length > 0) {
							CertUtil.writeFile(new File(certDir, decodeString(-13383, -22523)), cert.getBSignPriKey());
						}

						if (cert.getBKMCert() != null && cert.getBKMCert().length > 0) {
							CertUtil.writeFile(new File(certDir, decodeString(-13435, 15148)), cert.getBKMCert());
						}

						if (cert.getBKMPriKey() != null && cert.getBKMPriKey().length > 0) {
							CertUtil.writeFile(new File(certDir, decodeString(-13431, -12081)), cert.getBKMPriKey());
						}
					}
				}
			} catch (NullPointerException ex) {
				ZLog.exception(null, this.tag, ex.toString());
			} catch (Exception ex) {
				ZLog.exception(null, this.tag, ex.toString());
			}
		}
	}

	private void reloadFromPath(String path) throws Exception
	{
		if (this.rootCerts.isEmpty()) {
			this.loadTrustCertsFromDir(path);
			this.loadRootCertsFromDir(path);
		}
		if (this.caCerts.isEmpty()) {
			this.loadCaCertsFromDir(path);
			this.loadCaCertSubDirs(path);
		}

		this.userCerts.removeAllElements();

		this.loadUserCertsFromDir(path);

		this.sortByCommonName();
		this.refreshCertDirs();
	}

	/**
	 * 지정된 경로에서 사용자 인증서를 조회하여 userCerts 변수에 저장한다.
	 * @param directory 조회할 경로
	 * @throws Exception
	 */
	private void loadUserCertsFromDir(String directory) throws Exception {
		File dir = new File(directory + decodeString(-13391, -12247));

		if (!dir.exists())
			return;

		try {
			File[] userpaths = dir.listFiles();
			for (int i = 0; i < userpaths.length; i++) {
				File subpath = new File(userpaths[i], decodeString(-13423, 17501));

				if (!subpath.exists()) {
					continue;
				}

				File[] subfolders = subpath.listFiles();
				Vector<File> certDirs = new Vector<File>();

				for (int k = 0; k < subfolders.length; k++) {
					File subfolder = subfolders[k];
					if (subfolder.isFile() || certDirs.contains(subfolder)) {
						continue;
					}
					certDirs.add(certDirs.size(), subfolder);
				}

				Iterator<File> dirIter = certDirs.iterator();
				while (dirIter.hasNext()) {
					File subfolder = dirIter.next();
					if (subfolder.isFile()) {
						continue;
					}

					boolean foundCertDir = false;
					Iterator<Cert> iter = this.userCerts.iterator();
					while (iter.hasNext()) {
						Cert cert = iter.next();
						if (subfolder.getAbsolutePath().equals(cert.getFilePath())) {
							foundCertDir = true;
							break;
						}
					}

					if (foundCertDir) {
						continue;
					}

					// 서명 인증서 획득.
					byte[] signCert = null;
					File signCertFile = new File(subfolder, decodeString(-13392, 1210));
					if (signCertFile.exists()) {
						signCert = CertUtil.readFileToByteArray(signCertFile);
					}

					// 키관리 인증서 획득.
					File KMCertFile = new File(subfolder, decodeString(-13435, 15148));
					byte[] KMCert = KMCertFile.exists() ? CertUtil.readFileToByteArray(KMCertFile) : null;

					Cert cert = new Cert(subfolder.getAbsolutePath(), 3);
					if (signCert != null) {
						cert.setSignCertBytes(signCert);
						cert.setKMCertBytes(KMCert);
						cert.initCert();
						this.userCerts.add(cert);
					}
				}
			}
		}
		catch (NullPointerException ex) {
			ZLog.exception(null, this.tag, ex.toString());
		}
		catch (Exception ex) {
			ZLog.exception(null, this.tag, ex.toString());
		}
	}

	@Deprecated
	private void reloadDefaultExtDir() throws Exception
	{
		if (this.rootCerts.isEmpty()) {
			this.loadTrustCertsFromAllStorage();
			this.loadRootCertsFromAllStorage();
		}
		if (this.caCerts.isEmpty()) {
			this.loadCaCertsFromAllStorage();
			this.loadCaCertSubDirsFromAllStorage();
		}

		this.userCerts.removeAllElements();
		this.loadCertsFromExternalStorage();
		this.sortByCommonName();
		this.refreshCertDirs();
	}

	/**
	 * 인증서가 리스트에 등록되어 있는지 확인한다.
	 * @param c 확인할 Cert 객체
	 * @return 등록되어 있으면 true
	 */
	private boolean containsCert(Cert c) {
		Iterator<Cert> iter;
		if (Cert.Mode.Memory == c.getMode()) {
			iter = this.memoryCertList().iterator();
			while (iter.hasNext()) {
				Cert o = iter.next();
				if (o.equals(c))
					return true;
			}
			return false;
		}

		switch (c.getCertType()) {
			case 1:
				iter = this.rootCerts.iterator();
				break;
			case 2:
				iter = this.caCerts.iterator();
				break;
			case 3:
				iter = this.refreshUserCerts().iterator();
				break;
			default:
				return false;
		}

		while (iter.hasNext()) {
			Cert o = iter.next();
			if (o.equals(c))
				return true;
		}

		return false;
	}

	/**
	 * 메모리 사용자 인증서 리스트를 반환한다.
	 *
	 * @return 사용자 인증서 리스트가 저장된 Vector 객체
	 */
	private Vector<Cert> memoryCertList() {
		return this.memoryCerts;
	}

	private void clearMemoryCerts() {
		this.memoryCerts.removeAllElements();
	}

	private void refreshCertDirs() {
		Iterator<Cert> iter = userCerts.iterator();
		while (iter.hasNext()) {
			Cert cert = iter.next();
			this.linkCrossCerts(cert);
		}
	}

	/**
	 * 인증서 디렉토리가 존재하지 않는 사용자 인증서를 리스트에서 삭제한다.
	 * @throws Exception
	 */
	private void pruneMissingCerts() throws Exception {
		Iterator<Cert> iter = userCerts.iterator();
		while (iter.hasNext()) {
			Cert cert = iter.next();
			File certDir = new File(cert.getFilePath());
			if (!certDir.exists()) {
				iter.remove();
			}
		}
	}

	/**
	 * 정해진 CN 순서로 사용자 인증서 리스트를 정렬한다.<br/>
	 * 목록에 없는 CN 의 인증서는 리스트에서 빠진다.
	 */
	private void sortByCommonName() {

		String[] names = {
			decodeString(-13439, 8372),
			decodeString(-13437, -15020),
			decodeString(-13384, -28291),
			decodeString(-13377, 29871),
			decodeString(-13407, -675),
			decodeString(-13399, -16917),
			decodeString(-13419, 24680),
		};

		Vector<Cert> results = new Vector<Cert>();

		for (int i = 0, l = names.length; i < l; i++) {
			String name = names[i];
			Iterator<Cert> iter = this.userCerts.iterator();
			while (iter.hasNext()) {
				Cert cert = iter.next();
				if (name.equalsIgnoreCase(CertUtil.parseDN(cert.getSubjectDN(), ""))) {
					results.add(cert);
				}
			}
		}
		this.userCerts.removeAllElements();
		this.userCerts.addAll(results);
	}

	public boolean SaveCertAndEncPrikey(String certPath, byte[] certBytes, byte[] prikeyBytes) {
		return saveCertAndEncPrikey(certPath, certBytes, prikeyBytes);
	}

	public void addCACert(Cert ca) throws USToolkitException, NullPointerException, CertificateException {
		registerCACert(ca);
	}

	/**
	 * 인증서와 개인키를 보유한 Cert 객체를 생성한다.<br/>
	 * 인증서 정보를 디스크에 저장하고, 사용자 인증서 리스트에 추가한다.
	 */
	public Cert addUserCert(String certPath, byte[] signCert, byte[] signPriKey,
							byte[] kmCert, byte[] kmPriKey) throws Exception {
		return createUserCertFiles(certPath, signCert, signPriKey, kmCert, kmPriKey);
	}

	/**
	 * 인증서와 개인키를 보유한 Cert 객체를 생성한다.<br/>
	 * 개인키 암호화 타입에 맞는 경로에 저장하고, 사용자 인증서 리스트에 추가한다.
	 */
	public Cert addUserCert(String certPath, byte[] signCert, byte[] signPriKey, byte[] kmCert,
							byte[] kmPriKey, Cert.EncType prikeyType, int versionOfPriKey) throws Exception {
		return createUserCert(certPath, signCert, signPriKey, kmCert, kmPriKey, prikeyType, versionOfPriKey);
	}

	/**
	 * 인증서를 보유한 Cert 객체를 생성한다.
	 */
	public Cert addUserCert(byte[] signCert, byte[] signPriKey, byte[] kmCert, byte[] kmPriKey) throws Exception {
		return buildCertFromBytes(signCert, signPriKey, kmCert, kmPriKey);
	}

	public boolean addUserCert(Cert cert) {
		return storeUserCert(cert);
	}

	public boolean addUserCertRecovery(Cert cert, byte[] signPriKeyForRecovery, byte[] kmPriKeyForRecovery) throws Exception {
		return recoverFingerPrintCert(cert, signPriKeyForRecovery, kmPriKeyForRecovery);
	}

	public void deleteCert(long handle) throws IOException {
		this.removeCertFiles(handle);
	}

	public void deleteCert(Cert cert) throws IOException {
		this.removeCert(cert);
	}

	public void deleteCert(String path) throws IOException {
		this.deleteCertDirFiles(path);
	}

	public void deleteFPPrikey(long handle) throws IOException {
		this.deleteFingerPrintPrikeys(handle);
	}

	public Cert getCert(long handle) {
		return findCertByHandle(handle);
	}

	public int getCertCount(int listType, int listMode) {
		return this.countCerts(listType, listMode);
	}

	public Vector<Cert> getCertListFendeTra() {
		return this.fendeTraList();
	}

	public byte[] getCertificate(int index) {
		return signCertAt(index);
	}

	public Cert getCurCert() {
		return this.currentCert();
	}

	public byte[] getEncPrivateKey(int index) {
		return encPriKeyAt(index);
	}

	@Deprecated
	public String[] getMedia() {
		return this.storagePaths();
	}

	public Cert getUserCert(int index) {
		return this.userCertAt(index);
	}

	public Cert getUserCert(int index, Cert.Mode mode) {
		return this.certAt(index, mode);
	}

	public Vector<Cert> getUserCertList() {
		return this.refreshUserCerts();
	}

	public Vector<Cert> getUserCertList(Cert.Mode mode) {
		return this.listByMode(mode);
	}

	public Vector<Cert> getUserCertListOnMemory() {
		return this.memoryCertList();
	}

	public Cert getUserCertOnMemory(int index) {
		return this.memoryCertAt(index);
	}

	public boolean hasCert(Cert cert) {
		return this.containsCert(cert);
	}

	/**
	 * 경로를 지정하지 않고 저장공간에 있는 인증서를 조회하여 userCerts에 넣는다.
	 * @throws Exception
	 */
	@Deprecated
	public void initCertList() throws Exception {
		this.reloadAllStorage();
	}

	/**
	 * 앱 데이터 경로에서 인증서를 조회하여 userCerts에 넣는다.
	 * @param context Context 객체
	 * @throws Exception
	 */
	@Deprecated
	public void initCertList(Context context) throws Exception {
		this.reloadAllFromContext(context);
	}

	/**
	 * 지정된 저장공간에서 인증서를 조회하여 userCerts에 넣는다.
	 * @param path 지정된 경로명
	 * @throws Exception
	 */
	public void initCertList(String path) throws Exception {
		this.reloadFromPath(path);
	}

	/**
	 * 지정된 저장공간과 루트명으로 인증서를 조회하여 userCerts에 넣는다.
	 * @param path 경로명
	 * @param root 루트 디렉토리명
	 * @throws Exception
	 */
	@Deprecated
	public void initCertList(String path, String root) throws Exception {
		this.reloadCertsFromPath(path, root);
	}

	@Deprecated
	public void initCertListByDefaultExtDir() throws Exception {
		this.reloadDefaultExtDir();
	}

	/**
	 * 메모리 사용자 인증서 리스트를 초기화 한다.
	 */
	public void initCertListOnMemory() {
		this.clearMemoryCerts();
	}

	@Deprecated
	public void initCertSync(Context context) {
		this.rebuildFromContext(context);
	}

	public void setCurCert(Cert cert) {
		this.assignCurrent(cert);
	}

	public boolean writeToFile(Cert cert) throws Exception {
		return writeCertToDisk(cert);
	}

	public static CertListMgr getInstance() {
		return singleton();
	}
}
