/*
 * Declares push-token registration operations: fetching the current token, requesting one for a
 * project and client, unsubscribing, persisting with a save state, and submitting a request state
 * machine.
 */
package ru.rustore.sdk.pushclient.registration;

import com.vk.push.common.clientid.ClientId;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import ru.rustore.sdk.pushclient.model.PushRegistration;

public interface RegistrationService {
    /**
     * Follows the Kotlin coroutine convention: the returned Object is either the result or the
     * suspension marker, and then the value arrives later through completion.
     */
    Object fetchCurrentToken(
            Continuation<? super PushRegistration> completion
    );

    Object requestPushToken(
            String projectId,
            ClientId clientId,
            Continuation<? super Result<PushRegistration>> completion
    );

    Object unsubscribe(
            String token,
            Continuation<? super Result<Unit>> completion
    );

    Object persistToken(
            String token,
            TokenSaveState state
    );

    Object submitRequest(RequestStateMachine stateMachine);
}
