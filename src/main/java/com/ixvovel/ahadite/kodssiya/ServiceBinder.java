package com.ixvovel.ahadite.kodssiya;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns from onBind; it hands the bound client the service.
 * Weak, so a binder still held after the service is destroyed doesn't keep it alive.
 */
public class ServiceBinder<T> extends Binder {

  private final WeakReference<T> service;

  public ServiceBinder(T service) {
    this.service = new WeakReference<>(service);
  }

  public T getService() {
    return service.get();
  }
}
