// Stand-in for Android's Keystore (secure hardware): a JCA provider named "AndroidKeyStore".
package app.lanviro.start;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * What KeyFile calls: KeyStore (load, getKey, deleteEntry), KeyGenerator "AES" with a
 * KeyGenParameterSpec (StrongBox asked for fails while {@link #strongBoxAvailable} is false), and
 * SecretKeyFactory "AES" giving KeyInfo. Keys are plain SecretKeySpec kept in memory by alias, so
 * Cipher "AES/GCM/NoPadding" takes them.
 */
public final class FakeAndroidKeyStore extends Provider {
  /**
   * Keys live only in memory, so they last until install() clears them or the process ends,
   * whereas the real Android Keystore keeps them across app restarts.
   */
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();
  static final Map<SecretKey, KeyGenParameterSpec> SPECS = new ConcurrentHashMap<>();
  /** False: the phone has no StrongBox, and setIsStrongBoxBacked(true) fails as it does there. */
  public static volatile boolean strongBoxAvailable = true;

  /** Before the app starts: replaces a provider left by an earlier test, with no keys and StrongBox. */
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    KEYS.clear();
    SPECS.clear();
    strongBoxAvailable = true;
    Security.addProvider(new FakeAndroidKeyStore());
  }

  FakeAndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "Android Keystore stand-in");
    putService(new Svc(this, "KeyStore", "AndroidKeyStore"));
    putService(new Svc(this, "KeyGenerator", "AES"));
    putService(new Svc(this, "SecretKeyFactory", "AES"));
  }

  /** Makes the SPI itself (no Class.forName through the sandbox's class loader). */
  static final class Svc extends Provider.Service {
    Svc(Provider p, String type, String alg) { super(p, type, alg, type, null, null); }
    @Override public Object newInstance(Object param) {
      switch (getType()) {
        case "KeyStore": return new Store();
        case "KeyGenerator": return new Gen();
        default: return new Factory();
      }
    }
  }

  static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public void engineLoad(InputStream s, char[] pw) { }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    /**
     * Android records and returns a creation date for each entry; this stub always gives null.
     */
    @Override public Date engineGetCreationDate(String alias) { return null; }
    /**
     * Android's keystore can import secret keys, for example through setEntry with KeyProtection;
     * this stub throws instead.
     */
    @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream s, char[] pw) { throw new UnsupportedOperationException(); }
  }

  static final class Gen extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) { spec = (KeyGenParameterSpec) p; }
    @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("a KeyGenParameterSpec is needed"); }
    @Override protected void engineInit(int keySize, SecureRandom r) { throw new IllegalStateException("a KeyGenParameterSpec is needed"); }
    @Override protected SecretKey engineGenerateKey() {
      if (spec.isStrongBoxBacked() && !strongBoxAvailable) throw new StrongBoxUnavailableException("no StrongBox");
      byte[] raw = new byte[spec.getKeySize() / 8];
      new SecureRandom().nextBytes(raw);
      // On Android a keystore key cannot be exported, so getEncoded gives null. This stub's key
      // holds its raw bytes, which lets any provider's Cipher use it.
      SecretKey key = new SecretKeySpec(raw, "AES");
      KEYS.put(spec.getKeystoreAlias(), key);
      SPECS.put(key, spec);
      return key;
    }
  }

  static final class Factory extends SecretKeyFactorySpi {
    @Override protected SecretKey engineGenerateSecret(KeySpec ks) throws InvalidKeySpecException { throw new InvalidKeySpecException("unsupported"); }
    @Override protected SecretKey engineTranslateKey(SecretKey k) { return k; }
    @Override protected KeySpec engineGetKeySpec(SecretKey key, Class<?> want) throws InvalidKeySpecException {
      KeyGenParameterSpec s = SPECS.get(key);
      if (s == null || want != KeyInfo.class) throw new InvalidKeySpecException("not a key of this keystore");
      return new KeyInfo(s.getKeystoreAlias(), true, KeyProperties.ORIGIN_GENERATED, s.getKeySize(),
          null, null, null, s.getPurposes(), s.getEncryptionPaddings(), s.getSignaturePaddings(), new String[0],
          s.getBlockModes(), s.isUserAuthenticationRequired(), s.getUserAuthenticationValidityDurationSeconds(),
          s.getUserAuthenticationType(), false, false, s.isUnlockedDeviceRequired(), false, false, false,
          s.isStrongBoxBacked() ? KeyProperties.SECURITY_LEVEL_STRONGBOX : KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT,
          -1);
    }
  }
}
