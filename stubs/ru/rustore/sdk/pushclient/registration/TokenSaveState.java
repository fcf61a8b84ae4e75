// Stand-in for the push SDK (not served by any registry here): a bare type that RegistrationService names.
package ru.rustore.sdk.pushclient.registration;

public final class TokenSaveState {
}
