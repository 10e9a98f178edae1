package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.mvp.base.BasePresenter;
import app.util.ViewInjector;

/**
 * BaseActivity es la clase base principal para las activities.
 *
 * <p>Características principales:</p>
 * <ul>
 *   <li>Controla el ciclo de vida de la activity.</li>
 *   <li>Inicializa la clase ModelView asociada.</li>
 *   <li>Gestiona el evento de botón "Atrás" delegando la lógica en el ModelView.</li>
 * </ul>
 *
 * @param <MV> Tipo de clase ModelView que extiende BasePresenter y será utilizada en la activity.
 * @see BasePresenter
 */
public abstract class BaseActivity<MV extends BasePresenter> extends Activity {
    /**
     * Null until onCreate assigns the result of initModelView.
     */
    protected  MV mModelView;




    /**
     * Método llamado cuando se presiona el botón "Atrás".
     * <p>Delegación de la acción al ModelView correspondiente:</p>
     * <ul>
     *   <li>Si el ModelView no es nulo y maneja el evento (retorna <code>true</code>), no se llama al método original.</li>
     *   <li>En caso contrario, se invoca el comportamiento estándar.</li>
     * </ul>
     */
    @Override
    public void onBackPressed() {
        if (mModelView != null) {
            if (mModelView.onBackPressed()) return;
        }
        super.onBackPressed();
    }

    /**
     * Se llama cuando la activity está siendo creada.
     *
     * <p>Inicializa el ModelView y establece la vista de contenido asociada.</p>
     *
     * @param savedInstanceState Bundle que contiene el estado guardado de la activity, si existe.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inicializa el ModelView
        mModelView = initModelView();

        // Establece la vista raíz proporcionada por el ModelView
        setContentView(mModelView.getRootView());
        // The launching intent is handed over after the content view is set.
        mModelView.getIntent(getIntent());

        // Runs after setContentView, so the view hierarchy is already in place.
        ViewInjector.injectActivity(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Unlike the lifecycle callbacks, there is no null check here, so this relies on onCreate
        // having set mModelView.
        if (mModelView.onCreateOptionsMenu(menu)) return true;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Se llama cuando la activity está siendo destruida.
     *
     * <p>Delegación de la destrucción al ModelView.</p>
     */
    @Override
    protected void onDestroy() {
        // The framework's onDestroy runs before the ModelView's.
        super.onDestroy();
        if (mModelView != null) mModelView.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mModelView.onOptionsItemSelected(item)) return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Se llama cuando la activity es pausada.
     *
     * <p>Delegación de la acción de "pausa" al ModelView.</p>
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mModelView != null) mModelView.onPause();
    }

    /**
     * Se llama cuando la activity es reanudada.
     *
     * <p>Delegación de la acción de "reanudar" al ModelView.</p>
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mModelView != null) mModelView.onResume();
    }

    /**
     * Método utilizado para obtener una instancia del ModelView asociado a esta activity.
     *
     * <p>Método abstracto, debe ser implementado por las clases hijas para proporcionar
     * el modelo de vista específico que se utilizará.</p>
     *
     * @return Instancia de {@code MV}, donde {@code MV} extiende {@code BasePresenter}.
     */
    public abstract MV initModelView();


    /**
     * Empty in the base class; subclasses can override it.
     */
    public void OnBlurViewClick(View v) {
    }

}
