package velnerel.lib;

public class MSStoreProxy
{
  public MSNetwork NL = null;
  public int nType, nPrice;
  public String strItemName = "", strPID;
  public Object objParam;
  public String strLink = null;
  public boolean bSuccess = false;
  
  /** purchase completed callback, must be overridden:
   * 
   * @param strPID New item PID string
   * @param strReceipt The receipt for confirmation
   */
  public void onItemPurchaseComplete(String strPID, String strReceipt)
  {
    // Subclasses must supply this; calling the base version always throws.
    throw new RuntimeException("Must be overriden");
  }
  
  /** Store closing event
   * 
   * @param bFail when false, the network timeout is reset
   */
  public void onClose(boolean bFail)
  {
    // The timeout is reset only when the store closed without failing.
    if (!bFail)
    {
      NL.resetTimeout();
    }
  }
}
