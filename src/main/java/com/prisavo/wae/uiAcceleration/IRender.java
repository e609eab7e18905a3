/*
 * One call, stop(), through which the bound client ends the service.
 */
package com.prisavo.wae.uiAcceleration;

/** The binder RenderService hands out: the activity stops rendering through it. */
public interface IRender {
    void stop();
}
