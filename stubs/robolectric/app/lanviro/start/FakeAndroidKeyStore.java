// Stand-in for Android's Keystore (secure hardware): a JCA provider named "AndroidKeyStore".
package app.lanviro.start;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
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
 * Stand-in for Android's Keystore (secure hardware, which Robolectric lacks): a JCA provider named
 * "AndroidKeyStore", installed by the start and the tests before the app uses it.
 * Secret keys only (AES, HmacSHA256); keys live in a static in-memory map keyed by alias.
 * Keys are plain SecretKeySpec, so Cipher.getInstance("AES/GCM/NoPadding") (Conscrypt/SunJCE) accepts them.
 */
public final class FakeAndroidKeyStore extends Provider {
  public static final String NAME = "AndroidKeyStore";

  static final class Entry {
    final SecretKey key; final KeyGenParameterSpec spec; final Date created = new Date();
    Entry(SecretKey key, KeyGenParameterSpec spec) { this.key = key; this.spec = spec; }
  }
  static final Map<String, Entry> KEYS = new ConcurrentHashMap<>();
  /** Set false to make setIsStrongBoxBacked(true) fail the way a device without StrongBox does. */
  public static volatile boolean strongBoxAvailable = true;

  /** Call from @Before: replaces any provider left by an earlier sandbox and clears the keys. */
  public static void install() {
    Security.removeProvider(NAME);
    KEYS.clear();
    strongBoxAvailable = true;
    Security.addProvider(new FakeAndroidKeyStore());
  }

  public FakeAndroidKeyStore() {
    super(NAME, "1.0", "Fake AndroidKeyStore for tests");
    putService(new Svc(this, "KeyStore", "AndroidKeyStore", () -> new Store()));
    putService(new Svc(this, "KeyGenerator", "AES", () -> new Gen("AES")));
    putService(new Svc(this, "KeyGenerator", "HmacSHA256", () -> new Gen("HmacSHA256")));
    putService(new Svc(this, "SecretKeyFactory", "AES", () -> new Factory()));
    putService(new Svc(this, "SecretKeyFactory", "HmacSHA256", () -> new Factory()));
  }

  interface Maker { Object make(); }
  /** Service that instantiates the SPI directly (no Class.forName through the sandbox class loader). */
  static final class Svc extends Provider.Service {
    private final Maker maker;
    Svc(Provider p, String type, String alg, Maker maker) {
      super(p, type, alg, FakeAndroidKeyStore.class.getName() + "$" + type, null, null);
      this.maker = maker;
    }
    @Override public Object newInstance(Object ctorParam) { return maker.make(); }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { Entry e = KEYS.get(alias); return e == null ? null : e.key; }
    @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
      Entry e = KEYS.get(alias); return e == null ? null : new KeyStore.SecretKeyEntry(e.key);
    }
    @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter p) {
      KEYS.put(alias, new Entry(((KeyStore.SecretKeyEntry) entry).getSecretKey(), null));
    }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { Entry e = KEYS.get(alias); return e == null ? null : e.created; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) { KEYS.put(alias, new Entry((SecretKey) key, null)); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream s, char[] pw) { }
    @Override public void engineLoad(InputStream s, char[] pw) { /* load(null) is the only supported call */ }
    @Override public void engineLoad(KeyStore.LoadStoreParameter p) { }
  }

  public static final class Gen extends KeyGeneratorSpi {
    private final String alg; private KeyGenParameterSpec spec; private SecureRandom rnd = new SecureRandom();
    Gen(String alg) { this.alg = alg; }
    @Override protected void engineInit(SecureRandom r) {
      throw new IllegalStateException("Cannot initialize without a KeyGenParameterSpec");   // same rule as on a device
    }
    @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) throws InvalidAlgorithmParameterException {
      if (!(p instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("Expected KeyGenParameterSpec, got " + p);
      spec = (KeyGenParameterSpec) p; if (r != null) rnd = r;
    }
    @Override protected void engineInit(int keySize, SecureRandom r) { throw new UnsupportedOperationException(); }
    @Override protected SecretKey engineGenerateKey() {
      if (spec == null) throw new IllegalStateException("Not initialized");
      if (spec.isStrongBoxBacked() && !strongBoxAvailable) throw new android.security.keystore.StrongBoxUnavailableException("No StrongBox");
      int bits = spec.getKeySize() > 0 ? spec.getKeySize() : (alg.equals("AES") ? 128 : 256);
      byte[] raw = new byte[bits / 8]; rnd.nextBytes(raw);
      SecretKey k = new SecretKeySpec(raw, alg);
      KEYS.put(spec.getKeystoreAlias(), new Entry(k, spec));
      return k;
    }
  }

  public static final class Factory extends SecretKeyFactorySpi {
    @Override protected SecretKey engineGenerateSecret(KeySpec ks) throws InvalidKeySpecException { throw new InvalidKeySpecException("unsupported"); }
    @Override protected SecretKey engineTranslateKey(SecretKey k) { return k; }
    @Override protected KeySpec engineGetKeySpec(SecretKey key, Class<?> want) throws InvalidKeySpecException {
      if (want == null || !KeyInfo.class.isAssignableFrom(want)) throw new InvalidKeySpecException("Only KeyInfo supported");
      for (Map.Entry<String, Entry> me : KEYS.entrySet()) {
        if (me.getValue().key.equals(key)) {
          KeyGenParameterSpec s = me.getValue().spec;
          boolean sb = s != null && s.isStrongBoxBacked();
          int size = key.getEncoded().length * 8;
          return new KeyInfo(me.getKey(), /*insideSecureHardware*/ true, KeyProperties.ORIGIN_GENERATED, size,
              null, null, null,
              s == null ? 0 : s.getPurposes(),
              s == null ? new String[0] : s.getEncryptionPaddings(),
              s == null ? new String[0] : s.getSignaturePaddings(),
              s == null || !s.isDigestsSpecified() ? new String[0] : s.getDigests(),
              s == null ? new String[0] : s.getBlockModes(),
              s != null && s.isUserAuthenticationRequired(),
              s == null ? 0 : s.getUserAuthenticationValidityDurationSeconds(),
              s == null ? 0 : s.getUserAuthenticationType(),
              false, false,
              s != null && s.isUnlockedDeviceRequired(),
              false, false, false,
              sb ? KeyProperties.SECURITY_LEVEL_STRONGBOX : KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT,
              -1 /* KeyProperties.UNRESTRICTED_USAGE_COUNT */);
        }
      }
      throw new InvalidKeySpecException("Key not from this keystore");
    }
  }
}
