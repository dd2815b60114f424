/*
 * Base for GLSL shader wrappers: the constructor reads shaders/<name>.vs and shaders/<name>.fs
 * from internal files and compiles and links them into one ShaderProgram. If compiling fails it
 * throws a RuntimeException carrying the compile log. Subclasses look up their locations in
 * getAttributeLocations, which is reached through init, and wrap their draws between bind and end.
 * dispose frees the program.
 */
package com.lannoza.se.shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public abstract class BasicShader implements Shader {

    protected ShaderProgram program;
    protected String name;

    public BasicShader(String name) {
        this.name = name;
        compileAndLinkShaders();
    }

    private void compileAndLinkShaders() {
        String vertexShader = Gdx.files.internal("shaders/" + name + ".vs").readString();
        String fragmentShader = Gdx.files.internal("shaders/" + name + ".fs").readString();
        program = new ShaderProgram(vertexShader, fragmentShader);
        if (!program.isCompiled())
            throw new RuntimeException("Failed to compile shader: " + program.getLog());
    }

    public ShaderProgram getProgram() {
        return program;
    }

    public void bind() {
        program.begin();
    }

    @Override
    public void init() {
        getAttributeLocations();
    }

    /**
     * The base constructor does not call this, so a subclass calls init itself once its own fields
     * are set.
     */
    protected abstract void getAttributeLocations();

    @Override
    public void end() {
        program.end();
    }

    @Override
    public void dispose() {
        program.dispose();
    }

    @Override
    public int compareTo(Shader other) {
        return 0;
    }

}
