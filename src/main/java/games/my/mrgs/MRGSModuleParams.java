/*
 * Every module's params must be able to produce a copy of themselves.
 */
package games.my.mrgs;

/**
 * Params of an SDK module, given to MRGService.service() in code.
 */
public interface MRGSModuleParams {
    MRGSModuleParams copy();
}
