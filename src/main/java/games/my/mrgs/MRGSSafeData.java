/*
 * Holds an int twice, once XORed with a mask and once plain, and checks on each read or add that
 * the two still agree. A mismatch queues a "userCheater" report with both values through
 * MRGSTransferManager. setInt rewrites both copies without checking.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSTransferManager;

public class MRGSSafeData
{
    private int _data   = 0;
    private int _failInt= 0;
    
    /**
     * The mask is applied on every store and read, so changing it alters how the stored copy
     * decodes.
     */
    private int XOR = 3936;
    
    public MRGSSafeData()
    {
        setInt(0);
    }
        
    private void checkCheaterInt()
    {
      if (_failInt != (_data ^ XOR))
          sendToServerCheater();
    };
    
    private void sendToServerCheater()
    {
        MRGSMap params = new MRGSMap();
        MRGSMap postData = new MRGSMap();
        
        params.addObject("want", this._failInt);
        params.addObject("have", (this._data^XOR));
        
        postData.put("GET", new MRGSMap("action", "userCheater"));
        postData.put("POST", new MRGSMap("params", params));
        
        MRGSTransferManager.addToSendingBuffer(postData);
    }
    
    public int addInt(int n)
    {
        checkCheaterInt();
        this._data = _data ^ XOR;
        this._data += n;
        this._data = _data ^ XOR;
        this._failInt = (_data ^ XOR);
        return (_data ^ XOR);
    }
    
    
    public int intValue()
    {
        checkCheaterInt();
        return (this._data ^ XOR);
    }
    
    public int setInt(int n)
    {
        this._data = n ^ XOR;
        this._failInt = n;
        return (_data ^ XOR);
    }
}
