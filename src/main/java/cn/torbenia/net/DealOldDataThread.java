/*
 * Closes retired HSM drivers on a separate thread after a grace period. It handles two lists: the
 * config monitor's oldHsms, when config-change checking is enabled, and the list handed over by
 * DealAddOrDelHsmThread through unDealOldHsms and maxTimeout. For each non-empty list it sleeps
 * for that list's timeout plus 1000 ms, then closes and removes every driver and resets the list
 * and its timeout.
 */
package cn.torbenia.net;

import cn.torbenia.logger.Logger;

import java.util.List;

public class DealOldDataThread extends Thread {
  protected List<HsmDriver> unDealOldHsms = null;
  protected int maxTimeout = 0;

  @Override
  public void run() {
    if (Communication.IF_CHECK_CONFIG_MODIFY) {
      // The null and size checks run before the lock is taken. The shared list is then emptied,
      // and set to null, while its monitor is held.
      if (Communication.configMonitorThread.oldHsms != null && Communication.configMonitorThread.oldHsms.size() != 0) {
        synchronized (Communication.configMonitorThread.oldHsms) {
          Logger.appendWarn("The child thread continues to close the old Connection pool…………");
          Logger.appendDebug("The child thread continues to close the old Connection pool…………");
          Logger.appendError("The child thread continues to close the old Connection pool…………");
          try {
            // With maxTimeout at 5000 this sleeps 6000 ms. An interrupted sleep goes straight on
            // to closing the drivers.
            Thread.sleep(Communication.configMonitorThread.maxTimeout + 1000);
          } catch (InterruptedException e) {/* not handling this error */}
          while (Communication.configMonitorThread.oldHsms.size() > 0) {
            HsmDriver hsmDriver = Communication.configMonitorThread.oldHsms.remove(0);
            hsmDriver.finalize();
          }
          Communication.configMonitorThread.oldHsms = null;
          Communication.configMonitorThread.maxTimeout = 0;
          Logger.appendWarn("The child thread successfully closed the Connection pool now.");
          Logger.appendDebug("The child thread successfully closed the Connection pool now.");
          Logger.appendError("The child thread successfully closed the Connection pool now.");
        }
      }
    }
    if (unDealOldHsms != null && unDealOldHsms.size() > 0) {
      Logger.appendWarn("The child thread continues to close the old Connection pool…………");
      Logger.appendDebug("The child thread continues to close the old Connection pool…………");
      Logger.appendError("The child thread continues to close the old Connection pool…………");
      try {
        // This list belongs to this thread alone, so no lock is taken; drivers are removed from
        // the front one at a time until the list is empty.
        Thread.sleep(maxTimeout + 1000);
      } catch (InterruptedException e) {/* not handling this error */}
      while (unDealOldHsms.size() > 0) {
        HsmDriver hsmDriver = unDealOldHsms.remove(0);
        hsmDriver.finalize();
      }
      unDealOldHsms = null;
      maxTimeout = 0;
      Logger.appendWarn("The child thread successfully closed the Connection pool now.");
      Logger.appendDebug("The child thread successfully closed the Connection pool now.");
      Logger.appendError("The child thread successfully closed the Connection pool now.");
    }
  }

}
