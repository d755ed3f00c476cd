package se.obmevo.cargo.system;

/**
 * A metadata field holding free text.
 */
public class MetadataModelVarchar extends MetadataModel {
}
