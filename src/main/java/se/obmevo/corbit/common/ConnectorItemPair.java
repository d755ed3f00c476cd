package se.obmevo.corbit.common;

/**
 * An item paired with the output connector it leaves through (result type of an action's item
 * handling).
 */
public class ConnectorItemPair
{
}
