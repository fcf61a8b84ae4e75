// Stand-in for the push SDK (not served by any registry here): a bare type that RegistrationService names.
package ru.rustore.sdk.pushclient.model;

public final class PushRegistration {
}
