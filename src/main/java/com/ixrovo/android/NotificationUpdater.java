/*
 * Process-wide registry that passes notification text to every registered observer;
 * DataLoggingService registers itself when created and clears the list when it stops.
 */
package com.ixrovo.android;

import java.util.ArrayList;
import java.util.List;

public class NotificationUpdater
{

    private static NotificationUpdater instance;

    private List<Observer> notificationServices = new ArrayList<Observer>();

    private NotificationUpdater()
    {
    }

    public static NotificationUpdater getInstance()
    {
        if (instance == null)
        {
            synchronized (NotificationUpdater.class)
            {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null)
                {
                    instance = new NotificationUpdater();
                }
            }
        }
        return instance;
    }

    public void addNotificationService(Observer service)
    {
        // Duplicates are not filtered, so an observer added twice receives each update twice.
        notificationServices.add(service);
    }

    public void clearAllNotificationServices()
    {
        notificationServices.clear();
    }

    public void updateNotification(String notificationMessage)
    {
        // Observers are called synchronously on the caller's thread, in registration order; with
        // an empty list nothing happens.
        for (Observer service : notificationServices)
        {
            service.update(notificationMessage);
        }
    }

    public interface Observer
    {

        void update(String notificationMessage);
    }
}
