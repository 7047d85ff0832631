package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

/**
 * Read-only view of one extra attached to a page area; page and area IDs are boxed and may be
 * null.
 */
public interface IExtra
{
    //region Data
    /**
     * Obtiene el caption del extra
     */
    String getCaption();

    /**
     * Regresa el título del extra
     */
    String getTitle();

    /**
     * Obtiene el viewMode del extra
     */
    String getViewMode();

    /**
     * Obtiene el tipo de extra
     */
    String getExtraType();

    /**
     * Obtiene ID de la página en la que se encuentra el área adjunta
     */
    Long getPageId();

    /**
     * Obtiene ID de el área adjunta
     */
    Long getAreaId();

    /**
     * Posición del caption
     */
    int getAnchorPosition();

    /**
     * Obtiene si el extra esta o no embebido
     */
    boolean isEmbedded();

    /**
     * Obtiene icono del extra
     */
    String getIcon();

    /**
     * Obtiene la llave de la definición
     */
    String getDefinition();

    /**
     * Obtiene el menú de la issue al que pertenece
     */
    Integer getGroupId();

    /**
     * Obtiene si esta restringido
     */
    boolean isRestricted();
    //endregion
}
