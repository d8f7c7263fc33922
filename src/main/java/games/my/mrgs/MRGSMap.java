package games.my.mrgs;

import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Структура данных предназначена для хранения неупорядоченного набора связанных (ключ-значение) элементов.
 * <p>
 * MRGSMap обеспечивает два основных действия: хранение значений и выборку значений.
 * <p>
 * Первое действие - хранение значений
 * <p>
 * Каждое значение сохраняется под некоторым ключом.
 * В отличие от ключей в MRGSLIst, которые всегда являются целыми числами,
 * ключи в MRGSMap могу быть объектами любого типа.
 * <p>
 * Второе действие - выборка значений
 * <p>
 * MRGSMap это неупорядоченный набор элементов, поэтому выборка строго по индексу невозможна.
 * <p>
 * Для выборки элементов необходимо передать корректный ключ.
 */
public class MRGSMap extends HashMap<Object,Object>
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Takes alternating keys and values. For example, mapOf("a",1,"b",2) gives {a=1, b=2}, and a
     * repeated key keeps its last value. An odd number of arguments returns null rather than
     * throwing. The casts are unchecked, so a wrong type only fails later, where the value is
     * used.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> HashMap<K, V> mapOf(Object... values)
    {
        if (values.length % 2 != 0)
        {
            return null;
        }
        HashMap<K, V> map = new HashMap<K, V>();
        for (int i = 0; i < values.length; i += 2)
        {
            map.put((K) values[i], (V) values[i + 1]);
        }
        return map;
    }

    public MRGSMap()
    {
    }

    public MRGSMap(final MRGSMap collection)
    {
        this.putAll(collection);
    }

    public MRGSMap(final Object key, final Object value)
    {
        this.put(key, value);
    }

    /**
     * A null value is skipped, and any value already stored under the key is kept. Compare
     * setObject, which stores null.
     */
    public MRGSMap addObject(final Object key, final Object value)
    {
        if (value != null)
        {
            this.put(key, value);
        }
        return this;
    }

    /**
     * Pairs with a null key are skipped. A trailing key with no partner is stored with null, so
     * ("a",1,"b") gives {a=1, b=null}.
     */
    public MRGSMap addWithKeysAndObjects(Object... objects)
    {
        for (int i = 0; i < objects.length; i += 2)
        {
            final Object value = objects.length > i + 1 ? objects[i + 1] : null;
            final Object key = objects[i];
            if (key != null)
            {
                put(key, value);
            }
        }

        return this;
    }

    public String asJsonString()
    {
        return MRGSJson.stringWithMap(this);
    }

    /**
     * Each call turns a stored LinkedHashMap or ArrayList, including a stored MRGSList, into a new
     * shallow MRGSMap or MRGSList. Changes made to the result do not reach the stored value, and
     * LinkedHashMap ordering is lost. A stored MRGSMap is not a LinkedHashMap, so it is returned
     * as is.
     */
    @Override
    public Object get(Object key)
    {
        Object ret = super.get(key);

        if (ret instanceof LinkedHashMap)
        {
            MRGSMap m = new MRGSMap();
            m.putAll((LinkedHashMap<?, ?>) ret);
            ret = m;
        }
        else if (ret instanceof ArrayList)
        {
            MRGSList l = new MRGSList();
            l.addAll((ArrayList<?>) ret);
            ret = l;
        }

        return ret;
    }

    /**
     * Converts values the same way as get(key). defaultValue is returned only when the key is
     * missing or its value is null.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Object key, T defaultValue)
    {
        Object ret = super.get(key);

        if ((ret != null) && (ret instanceof LinkedHashMap))
        {
            MRGSMap m = new MRGSMap();
            m.putAll((LinkedHashMap<?, ?>) ret);
            ret = m;
        }
        else if ((ret != null) && (ret instanceof ArrayList<?>))
        {
            MRGSList l = new MRGSList();
            l.addAll((ArrayList<?>) ret);
            ret = l;
        }
        else if (ret == null)
        {
            ret = defaultValue;
        }

        return (T) ret;

    }

    /**
     * Walks down through values that are MRGSMap after get's conversion. It returns the first null
     * or non-map value it meets, even if path elements remain. For example, with {a={b=1}}, both
     * ("a","b") and ("a","b","c") return 1. An empty path returns null.
     */
    public Object getFromPath(Object... path)
    {
        Object ret = null;
        MRGSMap map = this;
        for (int i = 0; i < path.length; i++)
        {
            ret = map.get(path[i]);
            if ((ret == null) || (!(ret instanceof MRGSMap)))
            {
                break;
            }
            map = (MRGSMap) ret;
        }
        return ret;
    }

    /**
     * Возвращает значение заданного ключа
     */
    public Object objectForKey(Object key)
    {
        return this.get(key);
    }

    /**
     * отдает obj для заданного ключа. Если значение для key уже существует, оно будет заменено. Если
     * не существует, будет добавлена пара
     */
    public MRGSMap setObject(Object key, Object obj)
    {
        this.put(key, obj);
        return this;
    }

    /**
     * отдает value для заданного ключа. Аналогично objectForKey
     */
    public Object valueForKey(Object key)
    {
        return this.get(key);
    }
}
