/*
 * Builds libGDX Model objects for the scene: a thick triangular logo, flat textured billboards,
 * meshes copied from a CustomObject, colored spheres and cubes, and line models for paths and
 * rays. Every method goes through the one static ModelBuilder, and each method that calls begin()
 * also calls end() before it returns, so two builds must not run at the same time, for example
 * from two threads. Solid shapes get their lit material from createMaterial. The billboard and
 * line methods pick their depth test through a DepthTestAttribute.
 */
package com.lannoza.se.util;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.lannoza.se.objects.CustomObject;

import java.util.ArrayList;
import java.util.List;

public class ModelFactory {
    /**
     * Shared by all factory methods. A ModelBuilder holds a single model under construction
     * between begin() and end(), so it can serve only one build at a time.
     */
    private static final ModelBuilder modelBuilder = new ModelBuilder();

    /**
     * Makes a triangular prism 1.51 units wide, 1 high and 0.2 deep. The texture is mapped onto
     * the front and back triangles, with the bottom corners on the texture's lower edge (v=1) and
     * the apex at its top center (u=0.5, v=0). The three side quads get a plain light gray
     * material.
     */
    public static Model create3DLogo(TextureRegion textureRegion) {
        modelBuilder.begin();
        float halfWidth = 0.755f;
        MeshPartBuilder.VertexInfo v1 = new MeshPartBuilder.VertexInfo().setPos(-halfWidth, -0.5f, 0.1f).setNor(0, 0, 1).setUV(new Vector2(0, 1));
        MeshPartBuilder.VertexInfo v2 = new MeshPartBuilder.VertexInfo().setPos(halfWidth, -0.5f, 0.1f).setNor(0, 0, 1).setUV(new Vector2(1, 1));
        MeshPartBuilder.VertexInfo v3 = new MeshPartBuilder.VertexInfo().setPos(0, 0.5f, 0.1f).setNor(0, 0, 1).setUV(new Vector2(0.5f, 0));

        // The back vertices repeat the front ones at z=-0.1, with the normal flipped to -z.
        MeshPartBuilder.VertexInfo v4 = new MeshPartBuilder.VertexInfo().setPos(-halfWidth, -0.5f, -0.1f).setNor(0, 0, -1).setUV(new Vector2(0, 1));
        MeshPartBuilder.VertexInfo v5 = new MeshPartBuilder.VertexInfo().setPos(halfWidth, -0.5f, -0.1f).setNor(0, 0, -1).setUV(new Vector2(1, 1));
        MeshPartBuilder.VertexInfo v6 = new MeshPartBuilder.VertexInfo().setPos(0, 0.5f, -0.1f).setNor(0, 0, -1).setUV(new Vector2(0.5f, 0));

        Vector3 backNor = new Vector3(0, -1, 0);
        // leftNor and rightNor lean 45 degrees; for example (-1,1,0) becomes about (-0.707, 0.707,
        // 0) after nor().
        Vector3 leftNor = new Vector3(-1, 1, 0).nor();
        Vector3 rightNor = new Vector3(1, 1, 0).nor();

        Material logoMaterial = new Material(TextureAttribute.createDiffuse(textureRegion), TextureAttribute.createSpecular(textureRegion));

        modelBuilder.part("front", GL20.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates, logoMaterial).triangle(v1, v2, v3);
        // The back triangle is wound v4, v6, v5, the reverse of the front, so its front face
        // points toward -z and it is not culled when seen from behind.
        modelBuilder.part("back", GL20.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates, logoMaterial).triangle(v4, v6, v5);
        // The sides part leaves out texture coordinates because its material carries only colors.
        MeshPartBuilder meshPartBuilder = modelBuilder.part("sides", GL20.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal, createMaterial(Color.LIGHT_GRAY));
        meshPartBuilder.rect(v2.position, v1.position, v4.position, v5.position, backNor);
        meshPartBuilder.rect(v1.position, v3.position, v6.position, v4.position, leftNor);
        meshPartBuilder.rect(v3.position, v2.position, v5.position, v6.position, rightNor);

        return modelBuilder.end();
    }


    /**
     * Uses indicator = true, so the billboard is depth-tested.
     */
    public static Model createTexturedRectangle(float height, TextureRegion textureRegion) {
        return createTexturedRectangle(height, textureRegion, true);
    }

    /**
     * Builds a square billboard whose side equals height, centered on x and standing on y=0. For
     * height 2 the corners run from (-1,0,0) to (1,2,0). The texture is alpha-blended, and the
     * alpha test at 0.1 drops nearly transparent pixels so that they don't write depth over what
     * lies behind them.
     */
    public static Model createTexturedRectangle(float height, TextureRegion textureRegion, boolean indicator) {
        float halfHeight = height / 2f;
        modelBuilder.begin();
        Material material = new Material(TextureAttribute.createDiffuse(textureRegion), new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA), FloatAttribute.createAlphaTest(0.1f));
        if (indicator) {
            material.set(new DepthTestAttribute(GL20.GL_LEQUAL)); // Allow depth-test with less or equal
        } else {
            material.set(new DepthTestAttribute(0)); // Never do depth-test
        }
        MeshPartBuilder part = modelBuilder.part("rectangle", GL20.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.TextureCoordinates, material);
        Vector3 v1, v2, v3, v4;
        part.rect(
                v1 = new Vector3(-halfHeight, 0f, 0f),
                v2 = new Vector3(halfHeight, 0f, 0f),
                v3 = new Vector3(halfHeight, height, 0f),
                v4 = new Vector3(-halfHeight, height, 0f),
                new Vector3(0, 0, 1)
        );
        // Repeats the same corners in reverse order with a -z normal, so the quad shows from both
        // sides.
        part.rect(v2, v1, v4, v3, new Vector3(0, 0, -1));
        return modelBuilder.end();
    }

    /**
     * The attributes mask must match the layout of customObj's vertex array, because addMesh
     * copies those floats and indices into one part exactly as they are.
     */
    public static Model createModel(CustomObject customObj, long attributes, Material material) {
        modelBuilder.begin();
        MeshPartBuilder meshPartBuilder = modelBuilder.part("object", GL20.GL_TRIANGLES, attributes, material);
        meshPartBuilder.addMesh(customObj.getVertices(), customObj.getIndices());
        return modelBuilder.end();
    }

    public static Model createSphere(float diameter, Color color) {
        // 20 divisions in each direction, with the same diameter on all three axes.
        return modelBuilder.createSphere(diameter, diameter, diameter, 20, 20, createMaterial(color), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal);
    }

    public static Model createCube(float side, Color color) {
        return modelBuilder.createBox(side, side, side, createMaterial(color), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal);
    }


    /**
     * The diffuse color is the given one. The white specular with shininess 64 gives a small,
     * sharp highlight.
     */
    public static Material createMaterial(Color color) {
        return new Material(ColorAttribute.createDiffuse(color), ColorAttribute.createSpecular(Color.WHITE), FloatAttribute.createShininess(64f));
    }

    public static Model createFromRay(Ray ray, Color color) {
        Vector3 from = ray.origin;
        // The ray becomes a segment reaching 100000 units along its direction, so in the scene it
        // reads as endless.
        Vector3 to = ray.getEndPoint(new Vector3(), 100000f);
        List<Vector3> path = new ArrayList<>();
        path.add(from);
        path.add(to);
        return createLineFromPath(path, color, true);
    }

    public static Model createLineFromPath(List<Vector3> pathPoints, Color color, boolean depthTest) {
        modelBuilder.begin();
        Material material = new Material(ColorAttribute.createDiffuse(color));
        if (depthTest) {
            material.set(new DepthTestAttribute(GL20.GL_LEQUAL)); // Allow depth-test with less or equal
        } else {
            material.set(new DepthTestAttribute(0)); // Never do depth-test
        }
        MeshPartBuilder part = modelBuilder.part("line", GL20.GL_LINES, VertexAttributes.Usage.Position, material);
        // Joins each point to the one before it, so n points give n-1 segments. With zero or one
        // point the part gets no lines.
        for (int i = 1; i < pathPoints.size(); i++) {
            Vector3 v1 = pathPoints.get(i);
            Vector3 v2 = pathPoints.get(i - 1);
            part.line(v1, v2);
        }
        return modelBuilder.end();
    }
}
