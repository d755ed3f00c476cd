package se.obmevo.corbit.client.portfolio;

/**
 * What a Portfolio server thread does: log in and list the catalogs, or read the field definitions
 * of a catalog.
 */
public enum PortfolioBridgeMethod
{
    GET_FIELD_DEFINITIONS,
    LOGIN_AND_GET_CATALOG;
}
