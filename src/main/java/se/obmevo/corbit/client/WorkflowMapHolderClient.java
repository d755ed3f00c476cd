package se.obmevo.corbit.client;

import se.obmevo.corbit.common.WorkflowMapModel;

/**
 * Klass som anger vilka metoder som skall finnas tillgängliga för en workflow
 * map-flik
 * 
 */
public interface WorkflowMapHolderClient
{
    /**
     * Holdern skall tillhandahålla det workflow som för närvarande visas i
     * denna flik.
     * 
     * @return The orkflow-map som skall visas.
     */
    public WorkflowMapModel getWorkflowMap();
    
    /**
     * Anmodan för att spara det workflow som denna karta wisar.
     */
    public void workflowMapHolderSave();
}
