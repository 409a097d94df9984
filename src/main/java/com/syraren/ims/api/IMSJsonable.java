/*
 * Declares an empty interface; implementers provide no methods.
 */
package com.syraren.ims.api;

public interface IMSJsonable
{
}
