package beldetia.marvin.view.modules.rasmolscripter;

/**
 * Enumerates keywords of RasMol script command language.
 */
enum RasmolScriptCommands {
    /**
     * Constant names must stay lowercase: the parser looks them up with valueOf on the lowercased
     * token.
     */
    ballstick,
    center,
    centre,
    cpk,
    delay,
    echo,
    exit,
    load,
    quit,
    refresh,
    reset,
    rotate,
    script,
    source,
    spacefill,
    sticks,
    wireframe,
    zap,
    zoom
}
