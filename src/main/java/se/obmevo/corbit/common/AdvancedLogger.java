package se.obmevo.corbit.common;

/**
 * Type of a live workflow's extra logger slot; the slot is never filled.
 */
public class AdvancedLogger
{
}
