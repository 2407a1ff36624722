/*
 * The common base type for one header or body field.
 */
package cn.com.talrolor.sms.channel.sgip;

public abstract class SgipField extends SgipElement
{
}
