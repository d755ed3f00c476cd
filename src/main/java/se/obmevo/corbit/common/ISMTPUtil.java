package se.obmevo.corbit.common;

/**
 * The SMTP setups of the program (server or client manager).
 */
public interface ISMTPUtil
{
}
