/*
 * Empty interface; setup panels receive an instance of it as their provider.
 */
package jalmera.parsec.setup;

public interface SetupProvider
{
  
}
