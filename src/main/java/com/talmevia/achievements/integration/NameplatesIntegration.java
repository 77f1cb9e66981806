package com.talmevia.achievements.integration;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Push-Integration gegen KyuubiSoft Nameplates ({@code ks-nameplates}): dieses Addon
 * schreibt den aktiven Title als Nameplate-Prefix in eine dedizierte Nameplate-Gruppe.
 *
 * <p>Wie bei {@link RPGLevelingIntegration} wird die Nameplates-API rein per
 * Reflection angesprochen.
 *
 * <p><b>Bewusst defensiv:</b> ist Nameplates nicht geladen oder schlaegt ein Aufruf
 * fehl, ist jede Operation ein No-Op — der Built-in-Nameplate-Pfad bleibt intakt.
 */
public final class NameplatesIntegration {

  private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");

  private static final String API_CLASS = "com.kyuubisoft.nameplates.api.NameplatesAPI";
  private static final String TAG_CLASS = "com.kyuubisoft.nameplates.tag.Tag";
  private static final String GROUP_CLASS = "com.kyuubisoft.nameplates.tag.TagGroup";
  private static final String TYPE_CLASS = "com.kyuubisoft.nameplates.tag.TagType";

  /** Dedizierte Nameplate-Gruppe fuer Achievement-Titles. */
  public static final String GROUP_ID = "ks_achievement_titles";
  /** Praefix fuer die pro aktiviertem Title registrierten Nameplate-Tags. */
  public static final String TAG_PREFIX = "ks_ach_title_";

  /** Permission, die an den Title-Tags haengt. */
  private static final String TAG_PERMISSION = "ks.achievements.title.nameplate";
  /** Prioritaet der Achievement-Title-Gruppe. */
  private static final int GROUP_PRIORITY = 50;

  /** null = noch nicht geprueft, true/false = Klassen vorhanden. */
  private static volatile Boolean classesPresent = null;
  /** Log-Spam-Schutz: eine Meldung pro JVM-Lebenszeit. */
  private static volatile boolean warned = false;

  private NameplatesIntegration() {}

  /** Ist die Nameplates-API geladen und meldet sie sich als verfuegbar? */
  @SuppressWarnings("unchecked")
  public static boolean isAvailable() {
    // Only a class known to be missing short-circuits. After a successful lookup the class is
    // still resolved and isAvailable() is asked again on every call, so an API that is not ready
    // yet can become available later.
    if (Boolean.FALSE.equals(classesPresent)) return false;
    try {
      Class<?> apiClass = Class.forName(API_CLASS, true, NameplatesIntegration.class.getClassLoader());
      classesPresent = Boolean.TRUE;
      return (boolean) apiClass.getMethod("isAvailable").invoke(null);
    } catch (ClassNotFoundException | NoClassDefFoundError e) {
      // Caching FALSE lasts for the rest of the JVM, so a Nameplates plugin loaded afterwards is
      // never picked up.
      classesPresent = Boolean.FALSE;
      return false;
    } catch (Exception e) {
      // Other failures are not cached, so the next call tries again.
      warnOnce("availability check", e);
      return false;
    }
  }

  /**
   * Schreibt {@code displayText} als Praefix-Nameplate fuer den Spieler und
   * aktiviert sie. Registriert den Tag (und die Gruppe) idempotent beim ersten Mal.
   *
   * @return true wenn die Nameplates-Call-Site ausgefuehrt wurde (weiterhin fail-soft).
   */
  @SuppressWarnings("unchecked")
  public static boolean showTitle(UUID playerId, String titleId, String displayText, String color) {
    // displayText and color may be null; a null displayText shows as "[null]".
    if (playerId == null || titleId == null || !isAvailable()) return false;
    try {
      Object api = api();
      ensureGroup(api);

      // Each title gets its own tag, e.g. titleId "miner" gives "ks_ach_title_miner". clearTitle
      // finds these tags only through this prefix.
      String tagId = TAG_PREFIX + titleId;
      // Title wird in eckige Klammern gesetzt.
      String text = "[" + displayText + "]";

      // Tag nur (neu) registrieren, wenn er fehlt oder Text bzw. Farbe abweichen.
      Object existing = api.getClass().getMethod("getTag", String.class).invoke(api, tagId);
      // Objects.equals lets a null color match a stored null color.
      if (existing == null
          || !text.equals(existing.getClass().getMethod("getDisplayText").invoke(existing))
          || !Objects.equals(color, existing.getClass().getMethod("getChatColor").invoke(existing))) {
        api.getClass().getMethod("addTag", Class.forName(TAG_CLASS)).invoke(api, newTag(tagId, text, color));
      }

      // Activation runs on every call, even when the tag was left unchanged.
      api.getClass().getMethod("activateTag", UUID.class, String.class).invoke(api, playerId, tagId);
      return true;
    } catch (Exception e) {
      warnOnce("show title", e);
      return false;
    }
  }

  /** Deaktiviert alle Achievement-Title-Nameplates des Spielers. */
  @SuppressWarnings("unchecked")
  public static boolean clearTitle(UUID playerId) {
    if (playerId == null || !isAvailable()) return false;
    try {
      Object api = api();
      Set<String> active = (Set<String>) api.getClass()
          .getMethod("getActiveTags", UUID.class).invoke(api, playerId);
      Method deactivate = api.getClass()
          .getMethod("deactivateTag", UUID.class, String.class);
      // Snapshot, da deactivateTag die Set veraendern kann.
      for (String tagId : Set.copyOf(active)) {
        // Active tags without the prefix stay active.
        if (tagId.startsWith(TAG_PREFIX)) {
          deactivate.invoke(api, playerId, tagId);
        }
      }
      return true;
    } catch (Exception e) {
      warnOnce("clear title", e);
      return false;
    }
  }

  // ==================== Interne Helfer ====================

  private static Object api() throws Exception {
    Class<?> api = Class.forName(API_CLASS, true, NameplatesIntegration.class.getClassLoader());
    Object instance = api.getMethod("getInstance").invoke(null);
    // Callers handle this exception by warning once and returning false.
    if (instance == null) throw new IllegalStateException("NameplatesAPI not initialized");
    return instance;
  }

  /** Registriert die Nameplate-Gruppe beim ersten Aufruf (idempotent). */
  private static void ensureGroup(Object api) throws Exception {
    Object group = api.getClass().getMethod("getGroup", String.class).invoke(api, GROUP_ID);
    if (group != null) return;
    Class<?> groupClass = Class.forName(GROUP_CLASS, true, NameplatesIntegration.class.getClassLoader());
    Constructor<?> ctor = groupClass.getConstructor(String.class, String.class, int.class, boolean.class);
    Object newGroup = ctor.newInstance(GROUP_ID, "Achievement Titles", GROUP_PRIORITY, true);
    api.getClass().getMethod("addGroup", groupClass).invoke(api, newGroup);
  }

  /** Baut einen Title-Nameplate-Tag vom Typ TagType.PREFIX. */
  private static Object newTag(String tagId, String text, String color) throws Exception {
    ClassLoader loader = NameplatesIntegration.class.getClassLoader();
    Class<?> tagClass = Class.forName(TAG_CLASS, true, loader);
    @SuppressWarnings({"unchecked", "rawtypes"})
    Class typeClass = Class.forName(TYPE_CLASS, true, loader);
    // A raw Class is needed because the enum type is only known at runtime. A missing PREFIX
    // constant throws IllegalArgumentException.
    Object prefix = Enum.valueOf(typeClass, "PREFIX");
    Constructor<?> ctor = tagClass.getConstructor(
        String.class, String.class, String.class, String.class,
        String.class, typeClass, int.class, boolean.class);
    // Arguments must follow the constructor's parameter order above. Boolean.FALSE is unboxed into
    // the boolean parameter.
    return ctor.newInstance(tagId, text, color, TAG_PERMISSION, GROUP_ID, prefix, 0, Boolean.FALSE);
  }

  private static void warnOnce(String what, Exception e) {
    // One flag covers all operations, so only the first failure of any kind is logged.
    if (warned) return;
    warned = true;
    LOGGER.warning("ks-nameplates integration (" + what + ") failed, using the built-in nameplate: " + e);
  }
}
