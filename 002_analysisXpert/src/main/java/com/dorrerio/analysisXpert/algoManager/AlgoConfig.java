/*
 * Empty abstract base type with no fields or methods, usable only through subclasses.
 */
package com.dorrerio.analysisXpert.algoManager;

public abstract class AlgoConfig
{

}
