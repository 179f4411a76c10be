/*
 * Extends the PCS model with an idle-shutdown timer and delayed event notifications. Each ticket,
 * access-token, crypto-context and approver call restarts the timer through updateUptimeTimeout.
 * That method cancels the pending shutdown task and schedules a serviceUptimeExpiredProp change
 * event after the configured seconds, unless isEmptyDedicatedCryptoContextFlag is true or the
 * uptime is 0. The uptime lives in the shared settings under serviceUptime, so the setters and the
 * getter all go through that store. The personal-key and popup requests each fire their own
 * property-change event one second later on the same single-thread scheduler, and repeats are
 * ignored while one is pending.
 */
package com.lorrivel.x509.rest.model;

import com.lorrivel.x509.rest.common.core.IAccessToken;
import com.lorrivel.x509.rest.common.core.IAccessTokenDescription;
import com.lorrivel.x509.rest.common.core.ICryptoContextFactory;
import com.lorrivel.x509.rest.common.core.ISjwsaModel;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Extends the PCS model adding functionality required for the SJWSA
 */
public class SjwsaModelService extends PcsModelService implements ISjwsaModel {

  private static class InstanceHolder {
    static final SjwsaModelService INSTANCE = new SjwsaModelService();
  }

  public static SjwsaModelService getInstance1() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Default uptime in seconds, 15 * 60 = 900. It is used whenever the stored or given value is not
   * a valid integer.
   */
  private static final Integer SERVICE_UPTIME_DEFAULT = 15 * 60;
  /**
   * A single worker thread runs every scheduled event, so the delayed notifications fire one at a
   * time.
   */
  private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
  private ScheduledFuture<?> shutdownFuture;
  private ScheduledFuture<?> terminateUsingPersonalKeysFuture;
  private ScheduledFuture<?> startUsingPersonalKeysFuture;
  private ScheduledFuture<?> popupUiFeature;

  private SjwsaModelService() {
  }

  @Override
  protected void applyConfigFileProperties() {
    super.applyConfigFileProperties();
    // An absent setting becomes the empty string, which the String setter turns into 900. The
    // value is then clamped, stored back and the timer restarted.
    setServiceUptime(settings.getProperty("serviceUptime", ""));
  }

  @Override
  public void saveTicket(ITicket aTicket) {
    updateUptimeTimeout();
    super.saveTicket(aTicket);
  }

  @Override
  public ITicket getTicket(String aUuid) {
    updateUptimeTimeout();
    return super.getTicket(aUuid);
  }

  @Override
  public ITicket deleteTicket(String aUuid) {
    updateUptimeTimeout();
    return super.deleteTicket(aUuid);
  }

  @Override
  public String createAccessToken(int aLimit, IAccessTokenDescription aAccessTokenDescription) {
    updateUptimeTimeout();
    return super.createAccessToken(aLimit, aAccessTokenDescription);
  }

  @Override
  public IAccessToken getAccessToken(String aUuid) {
    updateUptimeTimeout();
    return super.getAccessToken(aUuid);
  }

  @Override
  public ICryptoContextFactory getCryptoContextFactory() {
    updateUptimeTimeout();
    return super.getCryptoContextFactory();
  }

  @Override
  public void registerAccessTokenApprover(Predicate<IAccessTokenDescription> aApprover) {
    updateUptimeTimeout();
    super.registerAccessTokenApprover(aApprover);
  }

  @Override
  public synchronized void setServiceUptime(String aServiceUptime) {
    // Any unparsable text, including null or empty, falls back to 900 before clamping. For example
    // "abc" stores 900 and "10" stores 30.
    int result = SERVICE_UPTIME_DEFAULT;
    try {
      result = Integer.parseInt(aServiceUptime);
    } catch (NumberFormatException ignored) {
    }
    setServiceUptime(result);
  }

  @Override
  public int getServiceUptime() {
    // Reads back what the setters stored; a non-numeric value put into settings some other way
    // yields 900.
    String uptime = settings.getProperty("serviceUptime", SERVICE_UPTIME_DEFAULT.toString());
    int result = SERVICE_UPTIME_DEFAULT;
    try {
      result = Integer.parseInt(uptime);
    } catch (NumberFormatException ignored) {
    }
    return result;
  }

  @Override
  public synchronized void setServiceUptime(int aServiceUptime) {
    // Clamps to 30..3600 seconds but keeps 0, which disables the shutdown timer. For example 5000
    // becomes 3600, while 10 and -5 both become 30.
    if (aServiceUptime > 3600) {
      aServiceUptime = 3600;
    }
    if (aServiceUptime < 30 && aServiceUptime != 0) {
      aServiceUptime = 30;
    }
    settings.setProperty("serviceUptime", Integer.toString(aServiceUptime));
    // The value must be stored first because updateUptimeTimeout reads the delay back from
    // settings.
    updateUptimeTimeout();
  }

  @Override
  public synchronized void updateUptimeTimeout() {
    // Cancelling before the early returns means a true context flag or a zero uptime also clears
    // any pending shutdown.
    if (shutdownFuture != null) {
      shutdownFuture.cancel(true);
    }
    if (isEmptyDedicatedCryptoContextFlag()) {
      return;
    }
    if (getServiceUptime() == 0) {
      return;
    }
    shutdownFuture = scheduler
        .schedule(() -> propertyChangeSupport.firePropertyChange("serviceUptimeExpiredProp", false,
            true), getServiceUptime(), TimeUnit.SECONDS);
  }

  @Override
  public synchronized void startUsingPersonalKeys() {
    // A request made while the previous one is still pending is dropped, so a burst of calls
    // yields a single event one second later.
    if (startUsingPersonalKeysFuture != null && !startUsingPersonalKeysFuture.isDone()) {
      return;
    }
      startUsingPersonalKeysFuture = scheduler
          .schedule(() -> propertyChangeSupport.firePropertyChange("startUsingPersonalKeysProp", false,
              true), 1, TimeUnit.SECONDS);
  }

  @Override
  public synchronized void terminateUsingPersonalKeys() {
    if (terminateUsingPersonalKeysFuture != null && !terminateUsingPersonalKeysFuture.isDone()) {
      return;
    }
    // Unlike start, termination is not scheduled at all while isEmptyDedicatedCryptoContextFlag is
    // true.
    if (isEmptyDedicatedCryptoContextFlag()) {
      return;
    }
      terminateUsingPersonalKeysFuture = scheduler
          .schedule(() -> propertyChangeSupport.firePropertyChange("terminateUsingPersonalKeysProp", false,
              true), 1, TimeUnit.SECONDS);

  }

  @Override
  public void popupUi() {
    // Same one-pending-event rule as the personal-key requests.
    if(popupUiFeature != null && !popupUiFeature.isDone()){
      return;
    }
    popupUiFeature = scheduler.schedule(() -> propertyChangeSupport.firePropertyChange("popupUi", false, true), 1, TimeUnit.SECONDS);
  }
}
