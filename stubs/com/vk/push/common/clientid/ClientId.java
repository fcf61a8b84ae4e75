// Stand-in for the push SDK (not served by any registry here): a bare type that RegistrationService names.
package com.vk.push.common.clientid;

public final class ClientId {
}
