package com.lantatra.mobile;

/** The alarm receiver used when SKProvider is AMAZON. */
public class AlarmReceiverAmazon extends AlarmReceiver {
}
