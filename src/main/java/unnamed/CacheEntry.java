package unnamed;

/** One record of the keyed cache, store "G" (SettingsStore.saveTable/loadTable/readRecordByKey). */
public final class CacheEntry {

    public String title;
    public String url;
    public Object[] meta;      // {String text, Long time}
    public int count;
    public byte kind;          // 1 = payload is not persisted
    public boolean flagged;
    public byte priority;
    public Object payload;     // byte[] when persisted
}
