package games.my.mrgs;

import android.util.Log;

import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

/**
 * Структура данных, представляющяя упорядоченный набор элементов.
 *
 */
public class MRGSList extends ArrayList<Object>
{
    /**
     * The value is fixed at 1. Changing it makes lists saved earlier fail to deserialize, and open
     * then returns null.
     */
    private static final long serialVersionUID = 1L;
    
    public MRGSList()
    {
        super();
    }

    public MRGSList(int size)
    {
        super(size);
    }
    
/**
 * Статический метод для чтения данных из файла, 
 * заданного полным именем, в объект MRGSList.
 * Возвращает null если чтение неудалось.
 * <p>
 * Версия для Android
 */
    public static MRGSList open(final String path)
    {
            byte[] data = MRGSFileManager.readFile(path);
            MRGSList result = null;
            
            if (data!=null)
            {

                // This must use the same MRGSDefine key as save. Otherwise the decoded bytes are
                // not a valid object stream.
                final byte[] decrypted = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
                
                ObjectInputStream is = null;
                if (decrypted!=null){
                    ByteArrayInputStream bais = new ByteArrayInputStream(decrypted);
                    try{
                        is = new ObjectInputStream(bais);
                        result = (MRGSList)is.readObject();
                    }catch (StreamCorruptedException e)
                    {
                        Log.e("MRGService", e.getMessage(), e);
                    }catch (OptionalDataException e)
                    {
                        Log.e("MRGService", e.getMessage(), e);
                    }catch (ClassNotFoundException e)
                    {
                        Log.e("MRGService", e.getMessage(), e);
                    }catch (IOException e)
                    {
                        Log.e("MRGService", e.getMessage(), e);
                    }catch (Exception e)
                    {
                        Log.e("MRGService", e.getMessage(), e);
                    }catch (Throwable e)
                    {
                        Log.e("MRGService", e.getMessage(), e);
                    }
                }
            }
            return result;
    }
    
    /**
     * Записать MRGSList в бинарный файл под заданным полным именем. 
     * Созданный файл можно будет прочитать с помощью MRGSList open(String path) 
     *
     * @param path - полное имя файла данных
     *
     * <p>
     * Версия для Android
     */
    public void save(final String path)
    {
        ByteArrayOutputStream byteout = new ByteArrayOutputStream();
        ObjectOutputStream os = null;
            try
            {
                os = new ObjectOutputStream(byteout);
            }catch (IOException e)
            {
                Log.e("MRGService", e.getMessage(), e);
            }
            if (os != null)
            {
                try
                {
                    // Every element must be Serializable. Otherwise this throws
                    // NotSerializableException, which is logged, and the file is left as it was.
                    os.writeObject(this);
                }catch (IOException e)
                {
                    Log.e("MRGService", e.getMessage(), e);
                    return;
                }
            }
        byte[] data = byteout.toByteArray();
        data = MRGS.encode(data, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());

        MRGSFileManager.writeFile(data, path);
    }
}
