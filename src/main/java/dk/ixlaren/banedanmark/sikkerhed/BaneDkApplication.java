/*
 * Registers a single RuleRepository in the ServiceLocator when the application process is created,
 * before any activity or fragment looks it up, and then calls onRegistered and onStarted in that
 * order.
 */
package dk.ixlaren.banedanmark.sikkerhed;

import android.app.Application;

import app.rules.RuleRepository;

import services.ServiceLocator;

public final class BaneDkApplication extends Application {
    private final void registerServices() {
        ServiceLocator serviceLocator = ServiceLocator.Companion.getInstance();
        RuleRepository service = new RuleRepository();

        // A second registration of the same class throws rather than replacing the first instance.
        if (serviceLocator.getServices().containsKey(RuleRepository.class))
            throw new IllegalArgumentException("Service " + RuleRepository.class.getName() + " already registered");

        serviceLocator.getServices().put(RuleRepository.class, service);

        serviceLocator.onRegistered();
        serviceLocator.onStarted();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerServices();
    }
}
